/*
 * Formats dates for display in the device's own date and time formats, and compares two dates by
 * calendar day.
 */
package app.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtils {
    private DateUtils() {
    }

    /** Whether both dates fall on the same calendar day in the default time zone. */
    public static boolean isSameDay(Date first, Date second) {
        // Neither date may be null, because setTime would throw.
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // Both fields are needed because a day of the year recurs every year. These calendars use
        // the default time zone, unlike the formatters below, which take theirs as a parameter.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** The time of day in the device's time format. */
    public static String formatTime(Context context, Date date, TimeZone zone) {
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }

    /** The date in the device's date format. */
    public static String formatDate(Context context, Date date, TimeZone zone) {
        java.text.DateFormat format = DateFormat.getDateFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }
}
