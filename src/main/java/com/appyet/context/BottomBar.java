/*
 * Holds the one bar view once attach has been called. Before that, hide and show do nothing, so
 * lists may call them at any time. Hiding uses GONE, so the bar gives up its space.
 */
package com.appyet.context;

import android.view.View;

/** The bar at the foot of MainActivity, which the lists hide while the user scrolls up. */
public class BottomBar {
    private View view;

    public void attach(View view) {
        this.view = view;
    }

    public void hide() {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
