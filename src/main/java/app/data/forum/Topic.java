/*
 * Holds one topic as parsed from the server's topic lists; it has the same fields as a topic row
 * of ForumItem.
 */
package app.data.forum;

import java.util.Date;

public class Topic {
    public String forumId;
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
    /**
     * The parser leaves both dates null when the server omits them, and the counts default to
     * zero.
     */
    public Date postDate;
    public Date lastReplyDate;
    public String shortContent;
    public String avatarUrl;
    /**
     * The parser never sets the can* fields, so they stay false on parsed topics.
     */
    public boolean canDelete;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public boolean canBan;
}
