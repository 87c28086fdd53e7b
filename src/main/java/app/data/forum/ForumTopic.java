/*
 * Holds one node of a module's forum tree, as parsed from the server's forums list, and is linked
 * to its parent through parentId.
 */
package app.data.forum;

/**
 * One forum of a module's tree. parentId "-1" marks a root forum; url is set for a link forum.
 */
public class ForumTopic {
    public String id;
    public String parentId;
    public String name;
    public String url;
    public boolean isCategory;
    public boolean accessible;
    public boolean hasNewPost;
    public boolean isSubscribed;
}
