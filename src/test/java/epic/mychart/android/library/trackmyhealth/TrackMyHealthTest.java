/*
 * Tests Track My Health, from its list of flowsheet rows to a row's history screen, against the
 * stub server behind TestSession. openRow() opens the list, waits for the named row, taps it and
 * builds the detail activity from the intent that the tap started. The tests then change the
 * period or date through the picker dialogs and read the listed values with readings(). The
 * selected period lives in DayWeekMonthYearState and is set before a screen opens, and a separate
 * test checks how DayWeekMonthYear computes period bounds.
 */
package epic.mychart.android.library.trackmyhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.utilities.SessionStore;
import testsupport.TestSession;

/**
 * Track My Health's flowsheets from the stub server, and a row's history by period and day.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMyHealthTest {

    @Test
    public void aRowsHistoryIsShownByPeriodAndDay() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            // The period is chosen before the screen opens, because the history screen starts on
            // the period stored here.
            DayWeekMonthYearState.setSelectedPosition(DayWeekMonthYear.MONTH.getPosition(false));
            FragmentActivity detail = openRow("Weight");
            assertEquals("Weight", detail.getTitle().toString());

            // It opens on the month that ends with the latest reading, March 31: February's are out.
            View screen = detail.getSupportFragmentManager().findFragmentById(R.id.wp_general_fragment_container).requireView();
            // Only the readings inside the month that ends with the latest reading are listed;
            // older ones are left out.
            assertEquals(List.of("150 lb", "150.6 lb", "151.2 lb"), readings(screen));

            screen.findViewById(R.id.wp_flowsheet_detail_period).performClick();
            AlertDialog periods = picker(detail);
            // The period list is clicked at YEAR's ordinal, which assumes the list shows the
            // periods in enum order.
            periods.getListView().performItemClick(null, DayWeekMonthYear.YEAR.ordinal(), 0);
            // The list reloads after the period change, so await polls until it holds the five
            // readings of the year.
            TestSession.await(() -> readings(screen).size() == 5 ? true : null);

            // The year that ends on February 29 holds the two readings of February.
            screen.findViewById(R.id.wp_flowsheet_detail_date).performClick();
            AlertDialog dialog = picker(detail);
            // Picking a new end day moves the year so that it ends on that day; the positive
            // button then applies the choice.
            find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2024, Calendar.FEBRUARY, 29);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(List.of("151.8 lb", "152.4 lb"), readings(screen));
            // The label shows the twelve-month range that ends on the chosen day, with an en dash
            // between its ends.
            assertEquals("March 1, 2023 – February 29, 2024", ((TextView) screen.findViewById(R.id.wp_flowsheet_detail_date)).getText().toString());
        }
    }

    @Test
    public void aRowOfTwoValuesShowsThemAsPairs() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            DayWeekMonthYearState.setSelectedPosition(DayWeekMonthYear.MONTH.getPosition(false));
            FragmentActivity detail = openRow("Blood pressure");
            View screen = detail.getSupportFragmentManager().findFragmentById(R.id.wp_general_fragment_container).requireView();
            // A row that holds two values shows each reading as a pair joined by a slash, with the
            // unit after it.
            assertEquals(List.of("118/76 mmHg", "121/79 mmHg"), readings(screen));
            ViewGroup list = screen.findViewById(R.id.wp_flowsheet_detail_readings);
            // The content description spells the pair out in words for accessibility.
            assertEquals("118 over 76", list.getChildAt(0).getContentDescription().toString());
        }
    }

    @Test
    public void aRecordWithoutTrackMyHealthIsRefusedAndTheScreenCloses() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("bob", "ORG1");
            // Bob's son Carl may not use Track My Health.
            SessionStore.switchLocalUser(RuntimeEnvironment.getApplication(), 1);
            Activity activity = Robolectric.buildActivity(TrackMyHealthActivity.class, TrackMyHealthActivity.makeIntent(RuntimeEnvironment.getApplication())).setup().get();
            // A progress dialog shows while loading, so await skips it and waits for the refusal
            // dialog that follows.
            Dialog alert = TestSession.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog ? null : ShadowDialog.getLatestDialog());
            alert.dismiss();
            // The screen finishes only after the alert is dismissed, so the test waits for that
            // before asserting.
            TestSession.await(() -> activity.isFinishing() ? true : null);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aRowThatTheSessionNoLongerHoldsClosesItsScreen() {
        // An empty Flowsheet holds no row with this id, so the detail activity closes itself
        // during setup.
        Intent intent = FlowsheetRowDetailActivity.createIntent(RuntimeEnvironment.getApplication(), new Flowsheet(), "1001");
        assertTrue(Robolectric.buildActivity(FlowsheetRowDetailActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void aMonthEndingOnAMonthsLastDayIsThatMonth() {
        Date march31 = new GregorianCalendar(2024, Calendar.MARCH, 31, 7, 30).getTime();
        Date february29 = new GregorianCalendar(2024, Calendar.FEBRUARY, 29, 18, 0).getTime();
        // DAY's end is the midnight that starts the next day, and its start is the same day's
        // midnight with the time dropped.
        assertEquals(new GregorianCalendar(2024, Calendar.APRIL, 1).getTime(), DayWeekMonthYear.DAY.getEnd(march31));
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 31).getTime(), DayWeekMonthYear.DAY.getStart(march31));
        // A week starts on Monday: a Sunday reading falls in the week that began six days earlier.
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 25).getTime(), DayWeekMonthYear.WEEK.getStart(march31));
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 1).getTime(), DayWeekMonthYear.MONTH.getStart(march31));
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 1).getTime(), DayWeekMonthYear.MONTH.getStart(february29));
        // YEAR's start is the first of the month after the date's month, one year back, so the
        // year covers twelve whole months that end with the date's month.
        assertEquals(new GregorianCalendar(2023, Calendar.MARCH, 1).getTime(), DayWeekMonthYear.YEAR.getStart(february29));
    }

    /**
     * Opens Track My Health, waits for its list and taps the row, then opens what the tap started.
     */
    private static FragmentActivity openRow(String name) {
        TrackMyHealthActivity list = Robolectric.buildActivity(TrackMyHealthActivity.class,
                TrackMyHealthActivity.makeIntent(RuntimeEnvironment.getApplication())).setup().get();
        ViewGroup rows = list.findViewById(R.id.wp_trackmyhealth_list);
        // The list fills asynchronously, so await polls the rows until one whose text1 title
        // equals the name appears.
        View row = TestSession.await(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView title = rows.getChildAt(i).findViewById(android.R.id.text1);
                if (title != null && name.equals(title.getText().toString())) {
                    return rows.getChildAt(i);
                }
            }
            return null;
        });
        row.performClick();
        // Robolectric records the activities that an activity starts without launching them, so
        // the detail activity is built by hand from the recorded intent.
        Intent intent = shadowOf(list).getNextStartedActivity();
        FlowsheetRowDetailActivity detail = Robolectric.buildActivity(FlowsheetRowDetailActivity.class, intent).setup().get();
        // The detail activity adds its fragment after setup, so the helper waits for it before
        // returning.
        TestSession.await(() -> detail.getSupportFragmentManager().findFragmentById(R.id.wp_general_fragment_container));
        return detail;
    }

    /**
     * The dialog of the picker that the history screen shows, once it is up.
     */
    private static AlertDialog picker(FragmentActivity detail) {
        return TestSession.await(() -> {
            // The picker is found by the tag the history screen gives it. The lambda returns null
            // until its dialog is created and showing, so await keeps trying.
            DialogFragment picker = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("FlowsheetDetailFragment#picker");
            return picker != null && picker.getDialog() != null && picker.getDialog().isShowing() ? (AlertDialog) picker.getDialog() : null;
        });
    }

    private static List<String> readings(View screen) {
        ViewGroup list = screen.findViewById(R.id.wp_flowsheet_detail_readings);
        List<String> values = new ArrayList<>();
        // The value text of each child of the readings list is collected in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            values.add(((TextView) list.getChildAt(i).findViewById(R.id.wp_flowsheet_reading_value)).getText().toString());
        }
        return values;
    }

    /**
     * Returns the first view of the given type in a pre-order walk, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
