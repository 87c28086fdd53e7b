/*
 * Holds the latest value given to setCurrentView, replacing any earlier one.
 */
package com.appyet.context;

import app.common.types.FeedViewType;

/** Remembers what kind of screen is in front. */
public class ViewTracker {
    private FeedViewType currentView;

    public void setCurrentView(FeedViewType currentView) {
        this.currentView = currentView;
    }
}
