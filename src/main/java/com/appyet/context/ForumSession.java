/*
 * A single shared field that openSelectedTopic reads, so it must be set before a topic is opened.
 */
package com.appyet.context;

import app.data.forum.ForumItem;

/** What the user picked last in a topic list. */
public class ForumSession {
    public ForumItem selectedItem;
}
