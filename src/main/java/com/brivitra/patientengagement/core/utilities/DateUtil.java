package com.brivitra.patientengagement.core.utilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates that the JSON services send and formats dates for display.
 */
public final class DateUtil {
    public enum DateFormatStyle {
        /**
         * The month's short name, the day and the year, for example "Mar 4, 2021".
         */
        MEDIUM_MONTH_DATE_YEAR
    }

    private DateUtil() {
    }

    /**
     * A calendar date such as "2021-03-04" (anything after the date is ignored), at midnight of
     * the device's time zone; null when it can't be read.
     */
    public static Date parseDate(String value) {
        if (value == null || value.length() < 10) {
            return null;
        }
        // The first ten characters must be exactly the date. For example, "2021-3-4" fails.
        return parse(value.substring(0, 10), "yyyy-MM-dd", TimeZone.getDefault());
    }

    /**
     * A date and time such as "2021-03-04T10:15:00", with or without seconds and with an optional
     * "Z" or offset; without a zone it is read in the device's time zone. Null when it can't be
     * read.
     */
    public static Date parseDateTime(String value) {
        if (value == null) {
            return null;
        }
        String s = value.trim();
        if (s.endsWith("Z")) {
            // "Z" becomes "+0000" so that the Z pattern letter can read it.
            s = s.substring(0, s.length() - 1) + "+0000";
        } else if (s.matches(".*T.*[+-]\\d\\d:\\d\\d$")) {
            s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
        }
        boolean zoned = s.matches(".*T.*[+-]\\d{4}$");
        String[] patterns = zoned
                ? new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ"}
                : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm"};
        // The longest pattern goes first. parse ignores trailing text, so "10:15:00.123" would
        // otherwise match "HH:mm:ss" and lose its milliseconds.
        for (String pattern : patterns) {
            Date date = parse(s, pattern, TimeZone.getDefault());
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /**
     * An ISO 8601 date, with or without a time.
     */
    public static Date parseIsoDate(String value) {
        if (value != null && value.contains("T")) {
            return parseDateTime(value);
        }
        return parseDate(value);
    }

    public static String formatDate(Date date, DateFormatStyle style) {
        if (date == null) {
            return "";
        }
        switch (style) {
            case MEDIUM_MONTH_DATE_YEAR:
            default:
                return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
        }
    }

    private static Date parse(String value, String pattern, TimeZone zone) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps parsing independent of the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Not lenient, so "2021-02-30" fails instead of rolling over into March.
        format.setLenient(false);
        format.setTimeZone(zone);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
