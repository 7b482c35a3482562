package epic.mychart.android.library.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of the XML services and formats dates in the app's language.
 */
public final class DateUtil {
    public enum DateFormatType {
        /**
         * The services' date, "MM/dd/yyyy".
         */
        SERVER_DATE,
        /**
         * ISO 8601 with time and zone, "2021-03-04T10:15:00Z".
         */
        ISO_8601,
        /**
         * "Today", "Tomorrow", "Yesterday", or the full date.
         */
        RELATIVE,
        /**
         * The weekday and the full date, "Thursday, March 4, 2021".
         */
        DAY_IN_WEEK_AND_FULL_MONTH,
        FULL,
        DATETIME,
        TIME
    }

    private DateUtil() {
    }

    /**
     * Null when the text can't be read as the type.
     */
    public static Date parseDate(String value, DateFormatType type) {
        if (value == null) {
            return null;
        }
        if (type == DateFormatType.ISO_8601) {
            return com.brivitra.patientengagement.core.utilities.DateUtil.parseIsoDate(value);
        }
        // Strict US-locale parse: "13/01/2021" fails instead of rolling into the next year. Text
        // after a valid date is still ignored by parse.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A date in either of the services' formats; null when it is in neither.
     */
    public static Date toDate(String value) {
        // ISO 8601 is tried first, then the services' "MM/dd/yyyy".
        Date date = parseDate(value, DateFormatType.ISO_8601);
        return date != null ? date : parseDate(value, DateFormatType.SERVER_DATE);
    }

    public static String formatDate(Context context, Date date) {
        return formatDate(context, date, DateFormatType.FULL);
    }

    public static String formatDate(Context context, Date date, DateFormatType type) {
        return formatDateWithTimeZone(context, date, type, TimeZone.getDefault());
    }

    /**
     * The date as it is in the time zone (for example, the clinic's); a null zone is the device's.
     */
    public static String formatDateWithTimeZone(Context context, Date date, DateFormatType type, TimeZone zone) {
        if (date == null) {
            return "";
        }
        Locale locale = LocaleUtil.getCurrentLocale();
        DateFormat format;
        switch (type) {
            case SERVER_DATE:
                // A fixed US locale, so digits and order don't follow the user's language.
                format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                break;
            case ISO_8601:
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                break;
            case RELATIVE:
                long now = System.currentTimeMillis();
                // Less than two days either way, for example 30 hours ahead, gives the platform's
                // relative day text. Anything farther gives the long date.
                if (Math.abs(date.getTime() - now) < 2 * DateUtils.DAY_IN_MILLIS) {
                    return DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.DAY_IN_MILLIS).toString();
                }
                format = DateFormat.getDateInstance(DateFormat.LONG, locale);
                break;
            case DAY_IN_WEEK_AND_FULL_MONTH:
                format = DateFormat.getDateInstance(DateFormat.FULL, locale);
                break;
            case DATETIME:
                format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
                break;
            case TIME:
                format = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
                break;
            case FULL:
            default:
                format = DateFormat.getDateInstance(DateFormat.LONG, locale);
                break;
        }
        // The date is shown in the given zone, so near midnight it can print a different day than
        // in the device's zone.
        format.setTimeZone(zone == null ? TimeZone.getDefault() : zone);
        return format.format(date);
    }
}
