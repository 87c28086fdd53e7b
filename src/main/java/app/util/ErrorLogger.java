/*
 * Writes exceptions and errors, with their stack traces, to the Android log under one tag; a null
 * message is logged as the text null.
 */
package app.util;

import android.util.Log;

public final class ErrorLogger {
    private static final String TAG = "Forum";

    private ErrorLogger() {
    }

    public static void logException(Exception ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logError(Error er) {
        Log.e(TAG, String.valueOf(er.getMessage()), er);
    }
}
