/*
 * Describes one row of a topic list in a single flat object, so that one adapter can bind forums
 * and topics alike. The type field says which group of fields carries meaning.
 */
package app.data.forum;

import java.util.Date;

/**
 * A row of a topic list: a forum (forumId, forumName) or a topic (the rest).
 */
public class ForumItem {
    /** The ordinal is the adapter's view type: Forum 0, Topic 1. */
    public enum ItemType { Forum, Topic }

    /**
     * Set this before the row is bound, because the meaning of the other fields depends on it.
     */
    public ItemType type;
    public String forumId;
    public String forumName;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isSubscribed;
    public boolean hasNewPost;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorDisplayName;
    public String authorUserName;
    public String authorId;
    public Date postDate;
    public Date lastReplyDate;
    public String shortContent;
    public String avatarUrl;
    /**
     * The can* flags say which moderation actions the row offers.
     */
    public boolean canDelete;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public boolean canBan;
}
