/*
 * Picks black or white for content drawn over a background colour given as an int or as a colour
 * string.
 */
package app.util;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    public static int getContrastColor(String color) {
        return getContrastColor(Color.parseColor(color));
    }

    /** WHITE on a dark colour, BLACK on a light one, by the colour's perceived brightness. */
    public static int getContrastColor(int color) {
        // The weights are 0.299, 0.587 and 0.114, written in thousandths; for example, pure red
        // gives 255 * 299 / 1000 = 76, so white is chosen.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}
