package epic.mychart.android.library.customobjects;

import epic.mychart.android.library.R;

import java.util.Calendar;
import java.util.Date;

/**
 * The span of time that a history of readings is shown by: a day, a week, a month or a year, each
 * ending with the day chosen.
 */
public enum DayWeekMonthYear {
    DAY(Calendar.DAY_OF_MONTH, 1, R.string.wp_day_week_month_year_tab_day_lite),
    WEEK(Calendar.DAY_OF_MONTH, 7, R.string.wp_day_week_month_year_tab_week_lite),
    MONTH(Calendar.MONTH, 1, R.string.wp_day_week_month_year_tab_month_lite),
    YEAR(Calendar.YEAR, 1, R.string.wp_day_week_month_year_tab_year_lite);

    private final int calendarField;
    private final int amount;
    private final int labelResId;

    DayWeekMonthYear(int calendarField, int amount, int labelResId) {
        this.calendarField = calendarField;
        this.amount = amount;
        this.labelResId = labelResId;
    }

    /**
     * The span at a position of the four tabs, which run day to year from the left, or from the
     * right in a right-to-left layout.
     */
    public static DayWeekMonthYear get(int position, boolean isRightToLeft) {
        DayWeekMonthYear[] values = values();
        return values[isRightToLeft ? values.length - 1 - position : position];
    }

    /**
     * The position of the span's tab, counted from the left.
     */
    public int getPosition(boolean isRightToLeft) {
        return isRightToLeft ? values().length - 1 - ordinal() : ordinal();
    }

    public int getLabelResId() {
        return labelResId;
    }

    /**
     * The end of the span that ends with the date's day: the start of the next day.
     */
    public Date getEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * The start of the span that ends with the date's day. It is counted back from the end, so a
     * month that ends with the last day of a month is that whole month.
     */
    public Date getStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getEnd(date));
        calendar.add(calendarField, -amount);
        return calendar.getTime();
    }
}
