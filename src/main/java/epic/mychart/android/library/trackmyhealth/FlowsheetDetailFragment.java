/*
 * Looks up one row and its readings from the session by flowsheet id and row id, keeps a chosen
 * period and end day, and redraws the buttons, the graph and the list whenever either changes.
 * onCreate settles the row, the period and the date, in that order. It takes them from saved state
 * if there is any; otherwise it takes the period from DayWeekMonthYearState and the date from the
 * latest reading, or from today. onCreateView builds the views and draws them, and the activity's
 * callbacks change the period or the date and redraw through showReadings. Both pickers share one
 * tag and one isPickerShowing flag, so only one can open until the activity calls
 * onDatePickerFinished.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.PickerDialogFragment;
import epic.mychart.android.library.graphics.GraphView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The history of one flowsheet row: its readings in a span (a day, week, month or year) that ends
 * with a chosen day, as a graph and as a list, newest first. It opens on the day of the latest
 * reading. The span and the day are picked with PickerDialogFragment and DatePickerFragment, whose
 * answers go to the activity, which hands them back through {@link #setDayWeekMonthYear},
 * {@link #setSelectedDate} and {@link #onDatePickerFinished}.
 */
public class FlowsheetDetailFragment extends Fragment {
    /**
     * Argument and state keys carry the full class name, which keeps them apart from other keys in
     * the same Bundle.
     */
    private static final String ARG_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#ARG_FLOWSHEET";
    private static final String ARG_ROW_ID = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#ARG_ROW_ID";
    private static final String STATE_PERIOD = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#STATE_PERIOD";
    private static final String STATE_DATE = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#STATE_DATE";
    /**
     * Both the period picker and the date picker are shown under this one tag.
     */
    private static final String TAG_PICKER = "FlowsheetDetailFragment#picker";

    /**
     * Taken from the session in onCreate, because a Flowsheet from a parcel holds no rows. For
     * blood pressure, the systolic row id maps to the joined two-row object.
     */
    private FlowsheetRowWithReadings row;
    private DayWeekMonthYear period;
    private Date selectedDate;
    /**
     * Set when either button opens a picker, and cleared only by onDatePickerFinished. It stops a
     * double tap from stacking a second picker.
     */
    private boolean isPickerShowing;

    private Button periodButton;
    private Button dateButton;
    private GraphView graphView;
    private TextView emptyView;
    private LinearLayout readingsView;

    /**
     * Passes the parcelable flowsheet (id, name and groups) and the row id. onCreate uses both to
     * find the row with its readings.
     */
    public static FlowsheetDetailFragment newInstance(Flowsheet flowsheet, String rowId) {
        FlowsheetDetailFragment fragment = new FlowsheetDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FLOWSHEET, flowsheet);
        args.putString(ARG_ROW_ID, rowId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Flowsheet flowsheet = requireArguments().getParcelable(ARG_FLOWSHEET);
        // Two lookups: the session map for the flowsheet's id, then the entry for the row id
        // within it.
        row = SessionStore.getFullFlowsheetMap(flowsheet.getId()).get(requireArguments().getString(ARG_ROW_ID));
        if (row == null) {
            // The session no longer holds the row (it ended or changed patient): nothing to show.
            row = new FlowsheetRowWithReadings();
        }
        if (savedInstanceState != null) {
            // Restores the period by its enum name and the date by its epoch milliseconds, exactly
            // as onSaveInstanceState stored them.
            period = DayWeekMonthYear.valueOf(savedInstanceState.getString(STATE_PERIOD));
            selectedDate = new Date(savedInstanceState.getLong(STATE_DATE));
        } else {
            boolean isRightToLeft = LocaleUtil.isRightToLeft(requireContext());
            // The stored tab position depends on layout direction, so the same isRightToLeft value
            // must be used both to read the position and to turn it back into a period.
            period = DayWeekMonthYear.get(DayWeekMonthYearState.getSelectedPosition(isRightToLeft), isRightToLeft);
            List<FlowsheetReading> readings = row.getReadings();
            // Flowsheet.joinRows sorts readings by date before adding them, so the last one is the
            // newest. A row with no readings opens on the current time.
            selectedDate = readings.isEmpty() ? new Date() : readings.get(readings.size() - 1).getReadingDate();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_flowsheet_detail, container, false);
        periodButton = view.findViewById(R.id.wp_flowsheet_detail_period);
        dateButton = view.findViewById(R.id.wp_flowsheet_detail_date);
        graphView = view.findViewById(R.id.wp_flowsheet_detail_graph);
        emptyView = view.findViewById(R.id.wp_flowsheet_detail_empty);
        readingsView = view.findViewById(R.id.wp_flowsheet_detail_readings);
        periodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPickerShowing) {
                    isPickerShowing = true;
                    // The answer comes back through the activity to setDayWeekMonthYear, not
                    // through this listener.
                    PickerDialogFragment.newInstance(period).show(requireFragmentManager(), TAG_PICKER);
                }
            }
        });
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPickerShowing) {
                    isPickerShowing = true;
                    Date today = new Date();
                    // The second argument is the later of the selected date and now. For example,
                    // a reading dated tomorrow passes tomorrow, and a reading from last week
                    // passes now.
                    DatePickerFragment.newInstance(selectedDate, selectedDate.after(today) ? selectedDate : today).show(requireFragmentManager(), TAG_PICKER);
                }
            }
        });
        // Views are assigned above, so this first draw passes the null check in showReadings.
        showReadings();
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PERIOD, period.name());
        outState.putLong(STATE_DATE, selectedDate.getTime());
    }

    /**
     * Called by the activity with the picked period. Before onCreateView has run, only the field
     * changes, and the later onCreateView draws with it.
     */
    public void setDayWeekMonthYear(DayWeekMonthYear period) {
        this.period = period;
        showReadings();
    }

    /**
     * Shows the span that ends with the date's day.
     */
    public void setSelectedDate(Date date) {
        selectedDate = date;
        showReadings();
    }

    /**
     * The picker that this fragment opened is gone, so another may open.
     */
    public void onDatePickerFinished() {
        isPickerShowing = false;
    }

    private void showReadings() {
        // Before onCreateView has run there are no views yet, so only the fields are updated and
        // drawing waits.
        if (periodButton == null) {
            return;
        }
        Context context = requireContext();
        // Both ends come from the period applied to selectedDate. The list and the graph keep
        // readings at or after start and strictly before end.
        Date start = period.getStart(selectedDate);
        Date end = period.getEnd(selectedDate);
        periodButton.setText(period.getLabelResId());
        String last = DateUtil.formatDate(context, selectedDate, DateUtil.DateFormatType.FULL);
        // A day shows only the selected date. Longer periods show the start date and the selected
        // date together through the range string.
        dateButton.setText(period == DayWeekMonthYear.DAY ? last
                : getString(R.string.wp_trackmyhealth_date_range, DateUtil.formatDate(context, start, DateUtil.DateFormatType.FULL), last));

        List<FlowsheetReading> shown = new ArrayList<>();
        for (FlowsheetReading reading : getDisplayReadings(row)) {
            // The interval is half-open: a reading dated exactly at start is kept, and one exactly
            // at end is left out.
            if (!reading.getReadingDate().before(start) && reading.getReadingDate().before(end)) {
                shown.add(reading);
            }
        }
        showGraph(shown);

        // Every redraw clears the old items first; without this, each change of period or date
        // would append a second copy of the list.
        readingsView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        // shown is oldest first, so walking it backwards lists the newest reading at the top.
        for (int i = shown.size() - 1; i >= 0; i--) {
            FlowsheetReading reading = shown.get(i);
            View item = inflater.inflate(R.layout.wp_flowsheet_reading_item, readingsView, false);
            ((TextView) item.findViewById(R.id.wp_flowsheet_reading_value)).setText(formatReading(context, row, reading));
            ((TextView) item.findViewById(R.id.wp_flowsheet_reading_date)).setText(DateUtil.formatDate(context, reading.getReadingDate(), DateUtil.DateFormatType.DATETIME));
            // Screen readers get the value without its unit, followed by the date and time.
            item.setContentDescription(reading.getAccessibilityText(context, row.getDecimals()));
            readingsView.addView(item);
        }
        // The empty message appears only when no reading falls in the span, for example a week
        // with no entries.
        emptyView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Graphs the numeric values between the row's bounds, or between the values' own when the
     * row has none.
     */
    private void showGraph(List<FlowsheetReading> readings) {
        // Only NUMERIC readings are graphed. Text and list-choice readings appear in the list but
        // add no point.
        List<Double> values = new ArrayList<>();
        List<Double> secondValues = new ArrayList<>();
        for (FlowsheetReading reading : readings) {
            if (reading.getReadingValueType() == FlowsheetRowValueType.NUMERIC) {
                values.add(reading.getReadingValue());
                if (reading instanceof FlowsheetTwoReadings) {
                    secondValues.add(((FlowsheetTwoReadings) reading).getValue());
                }
            }
        }
        double min = row.getMinValue();
        double max = row.getMaxValue();
        // A row whose max is not above its min, including the default 0 and 0, gets bounds from
        // its values. Example: 120 and 130 with second values 80 and 85 give margin (130-80)/10+1
        // = 6, so the bounds are 74 to 136. A single value of 100 gives 99 to 101.
        if (max <= min && !values.isEmpty()) {
            List<Double> all = new ArrayList<>(values);
            all.addAll(secondValues);
            double margin = (Collections.max(all) - Collections.min(all)) / 10 + 1;
            min = Collections.min(all) - margin;
            max = Collections.max(all) + margin;
        }
        // The graph type comes from the row, and the bounds come from the row or from the fallback
        // above.
        graphView.setData(row.getGraphType(), values, min, max);
        graphView.setSecondValues(secondValues);
    }

    /**
     * The row's readings, oldest first; a row of two values gives each pair taken at one time.
     */
    static List<FlowsheetReading> getDisplayReadings(FlowsheetRowWithReadings row) {
        // Plain rows and insulin rows return their own reading list unchanged.
        if (!(row instanceof FlowsheetTwoRowsWithReadings)) {
            return row.getReadings();
        }
        List<FlowsheetReading> pairs = new ArrayList<>();
        // For each first reading, only the first second reading with an identical date is paired
        // with it. A first reading with no match at that time is dropped.
        for (FlowsheetReading first : row.getReadings()) {
            for (FlowsheetReading second : ((FlowsheetTwoRowsWithReadings) row).getSecondReadings()) {
                if (second.getReadingDate().equals(first.getReadingDate())) {
                    pairs.add(new FlowsheetTwoReadings(first, second));
                    break;
                }
            }
        }
        return pairs;
    }

    /**
     * A reading's value as shown, with the row's unit: "151.2 lb", or both values of a pair,
     * "121/79 mmHg".
     */
    static String formatReading(Context context, FlowsheetRowWithReadings row, FlowsheetReading reading) {
        // Numbers are shown without trailing zeros at the row's decimals. A pair joins its two
        // formatted values through the two-values string.
        String value = reading.formatReadingValue(true, row.getDecimals());
        if (reading instanceof FlowsheetTwoReadings) {
            value = context.getString(R.string.wp_trackmyhealth_two_values, value, ((FlowsheetTwoReadings) reading).formatValue(true, row.getDecimals()));
        }
        // The unit is added only when the row has a non-empty unit label; otherwise the bare value
        // is returned.
        return StringUtils.isNullOrEmpty(row.getUnitLabel()) ? value : context.getString(R.string.wp_trackmyhealth_value_with_unit, value, row.getUnitLabel());
    }
}
