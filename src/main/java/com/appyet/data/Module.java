/*
 * An immutable pair of display name and forum address. Either may be null when the settings hold
 * neither a stored value nor a default.
 */
package com.appyet.data;

/** A module of the app: a forum, by its name and address. */
public class Module {
    private final String name;
    private final String forumUrl;

    public Module(String name, String forumUrl) {
        this.name = name;
        this.forumUrl = forumUrl;
    }

    public String getName() {
        return name;
    }

    public String getForumUrl() {
        return forumUrl;
    }
}
