/*
 * Enumerates kinds of screen; the only constant marks an article view.
 */
package app.common.types;

/** The kind of screen the user looks at, kept by the application's view tracker. */
public enum FeedViewType {
    FeedArticleView
}
