package epic.mychart.android.library.trackmyhealth;

import epic.mychart.android.library.customobjects.DayWeekMonthYear;

/**
 * The period tab that the user chose last, kept while the app runs so that each row's history
 * opens by it.
 */
public final class DayWeekMonthYearState {
    private static final DayWeekMonthYear DEFAULT = DayWeekMonthYear.MONTH;
    /**
     * -1 means no tab has been chosen yet. The field is static, so the choice lasts only while the
     * process does.
     */
    private static int selectedPosition = -1;

    private DayWeekMonthYearState() {
    }

    /**
     * The position of the chosen tab, or of the month's tab before any choice.
     */
    public static synchronized int getSelectedPosition(boolean isRightToLeft) {
        // The default month's position is looked up for the given layout direction.
        return selectedPosition >= 0 ? selectedPosition : DEFAULT.getPosition(isRightToLeft);
    }

    public static synchronized void setSelectedPosition(int position) {
        selectedPosition = position;
    }
}
