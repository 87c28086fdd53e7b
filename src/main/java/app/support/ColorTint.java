/*
 * Darkens an ARGB colour by scaling its red, green and blue channels, leaving alpha unchanged.
 */
package app.support;

import android.graphics.Color;

public final class ColorTint {
    private ColorTint() {
    }

    /** Moves each colour channel towards black by the given share (0 keeps it, 1 gives black). */
    public static int darken(int color, double factor) {
        // For example, a factor of 0.25 keeps 0.75 of each channel, so 128 becomes 96.
        double keep = 1.0 - factor;
        return Color.argb(Color.alpha(color),
                (int) Math.round(Color.red(color) * keep),
                (int) Math.round(Color.green(color) * keep),
                (int) Math.round(Color.blue(color) * keep));
    }
}
