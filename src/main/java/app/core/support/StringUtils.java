/*
 * Decodes HTML in server-sent text into plain display text, and turns null into an empty string.
 */
package app.core.support;

import android.content.Context;
import android.text.Html;

public final class StringUtils {
    private StringUtils() {
    }

    /** A name as the server sends it, turned into display text: HTML entities are decoded. */
    public static String format(Context context, String text) {
        if (text == null) {
            return "";
        }
        // toString keeps only the decoded characters and drops any styling spans.
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
    }
}
