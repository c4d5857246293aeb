/*
 * Formats and parses timestamps as minute-precision text, using UTC for stored or exchanged times
 * and the device zone for display. All methods share three static SimpleDateFormat instances whose
 * zones are fixed once in the static block. The two parse methods fall back to the current time
 * when the text cannot be parsed, and they log the bad input.
 */
package org.valnevo.sdo.wallpaper.support;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Date and time utilities.
 */
public class DateUtils {
    private static final String tag = DateUtils.class.getSimpleName();
    private static final String logTag = "SDO:" + tag;

    // These are the display and parse formats
    public static final SimpleDateFormat utcMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:'00'");
    /**
     * Same pattern as utcMinuteFormat; only the zone set below differs. The quoted '00' prints
     * literal zero seconds, so 14:07:45 is shown as 14:07:00, and parsing expects those two zeros.
     */
    public static final SimpleDateFormat localMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:'00'");

    // This is for files
    public static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    static {
        utcMinuteFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        localMinuteFormat.setTimeZone(TimeZone.getDefault());
        fileNameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static String formatUtcNow() {
        return utcMinuteFormat.format(System.currentTimeMillis());
    }

    public static String formatSinceHoursAgo(int hours, long earliestMS) {
        // The L suffix keeps the multiplication in long. For example, hours = 3 moves back
        // 10,800,000 ms, and earliestMS clamps the result so it is never earlier than earliestMS.
        long sinceFromNow = System.currentTimeMillis() - hours * 3600_000L;
        long since = Math.max(sinceFromNow, earliestMS);
        return utcMinuteFormat.format(since);
    }

    public static String formatUtc(long time) {
        return utcMinuteFormat.format(time);
    }

    /**
     * Converts a UTC minute string to the same layout in the device zone; unparsable input yields
     * the current local time instead of an error.
     */
    public static String utcToLocalString(String utcTime) {
        long time = System.currentTimeMillis();
        try {
            time = utcMinuteFormat.parse(utcTime).getTime();
        } catch (ParseException e) {
            Log.e(logTag, "Time parse error of web UTC time, time = " + utcTime);
        }
        return localMinuteFormat.format(time);
    }

    public static long parseUtcMillis(String utcTime) {
        long time = System.currentTimeMillis();
        try {
            time = utcMinuteFormat.parse(utcTime).getTime();
        } catch (ParseException e) {
            Log.e(logTag, "Time parse error of web UTC time, time = " + utcTime);
        }
        return time;
    }

    public static String formatLocal(long millis) {
        return localMinuteFormat.format(millis);
    }
}
