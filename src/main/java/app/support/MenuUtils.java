/*
 * Recolours a menu item's icon from a colour resource.
 */
package app.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public final class MenuUtils {
    private MenuUtils() {
    }

    /** Tints the item's icon with a colour resource; an item without an icon is left alone. */
    public static void tintMenuIcon(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        // wrap makes the drawable tintable on older platforms, and mutate gives it its own state,
        // so the tint does not spread to other uses of the same icon.
        Drawable tinted = DrawableCompat.wrap(icon).mutate();
        DrawableCompat.setTint(tinted, ContextCompat.getColor(context, colorRes));
        item.setIcon(tinted);
    }
}
