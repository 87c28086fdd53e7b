/*
 * Enumerates the kinds of topic listing a screen can be asked to show.
 */
package app.common.types;

/** What a ForumTopicFragment lists. */
public enum DisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
