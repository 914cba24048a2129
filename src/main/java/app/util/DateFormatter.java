package app.util;

import android.content.Context;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

    public static String format(Context context, Date date, TimeZone timeZone) {
        DateFormat f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        if (timeZone != null) {
            f.setTimeZone(timeZone);
        }
        return f.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        DateFormat f = android.text.format.DateFormat.getDateFormat(context);
        f.setTimeZone(timeZone);
        return f.format(date);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        DateFormat f = android.text.format.DateFormat.getTimeFormat(context);
        f.setTimeZone(timeZone);
        return f.format(date);
    }

    public static boolean isSameDay(Date a, Date b) {
        Calendar x = Calendar.getInstance();
        x.setTime(a);
        Calendar y = Calendar.getInstance();
        y.setTime(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    // Duration in milliseconds as h:mm:ss or m:ss.
    public static String formatDuration(Number millis) {
        long total = millis == null ? 0 : millis.longValue() / 1000;
        long h = total / 3600, m = (total % 3600) / 60, s = total % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }
}
