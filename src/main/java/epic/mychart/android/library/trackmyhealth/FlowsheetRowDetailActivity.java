/*
 * Shows the details of one flowsheet row. createIntent packs the flowsheet and row ID as extras,
 * setupActivity unpacks them and looks the row up in the session's flowsheet map, and setupViews
 * sets the screen title and attaches a FlowsheetDetailFragment for that row. When a custom action
 * bar is enabled, setupActionBar adds four day, week, month and year buttons. Their clicks and the
 * date picker results are forwarded to that fragment and also restyle the buttons. The selected
 * tab position is kept in DayWeekMonthYearState, outside this activity. The fragment container's
 * bottom margin follows the app bar's height and scroll offset.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.PickerDialogFragment;
import epic.mychart.android.library.utilities.ActionBarUtil;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.DrawableLoader;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.Calendar;

/**
 * This activity holds information pertaining to a particular Flowsheet row.
 */

public class FlowsheetRowDetailActivity extends TitledMyChartActivity implements PickerDialogFragment.Listener, DatePickerFragment.OnDateSelectedListener {

    /**
     * These extra keys are shared by createIntent and setupActivity, and the class-qualified
     * prefix keeps them apart from other extras.
     */
    private static final String EXTRA_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.FlowsheetRowDetailActivity#EXTRA_FLOWSHEET";
    private static final String EXTRA_FLOWSHEET_ROW_ID = "epic.mychart.android.library.trackmyhealth.FlowsheetRowDetailActivity#EXTRA_FLOWSHEET_ROW_ID";

    private Flowsheet flowsheet;
    private String rowId;
    private FlowsheetRowWithReadings rowWithReadings;

    /**
     * Four slots indexed by tab position. In right-to-left layouts the day button sits in the last
     * slot and the year button in the first. The slots stay empty when setupActionBar returns
     * early.
     */
    private Button[] dayWeekMonthYearButtons = new Button[4];
    /**
     * Null unless setupActionBar built the custom view; the styling and visibility methods check
     * it and do nothing while it is null.
     */
    private LinearLayout actionBarContainer;

    /**
     * Taken from the FragmentManager when one is already attached after recreation, so it is not
     * added twice.
     */
    private FlowsheetDetailFragment detailFragment;

    private boolean isLandscape;
    private boolean isRightToLeft;

    private FrameLayout fragmentContainer;

    /**
     * Returns the intent required to load an instance of FlowsheetRowDetailActivity using the given parameters
     */
    static Intent createIntent(final Context context, final Flowsheet flowsheet, final String rowId){
        // The row ID is only a key: the row and its readings are read from the session store in
        // setupActivity, not carried in the intent.
        Intent trackMyHealthFlowsheetRowDetailIntent = new Intent(context, FlowsheetRowDetailActivity.class);
        trackMyHealthFlowsheetRowDetailIntent.putExtra(EXTRA_FLOWSHEET, flowsheet);
        trackMyHealthFlowsheetRowDetailIntent.putExtra(EXTRA_FLOWSHEET_ROW_ID, rowId);
        return trackMyHealthFlowsheetRowDetailIntent;
    }

    @Override
    protected void setupActivity(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState);
        // Orientation is captured here and refreshed in onConfigurationChanged, and
        // updateActionBarVisibility reads it.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Initialize the extras.
        flowsheet = getIntent().getParcelableExtra(EXTRA_FLOWSHEET);
        rowId = getIntent().getStringExtra(EXTRA_FLOWSHEET_ROW_ID);
        // The row is looked up by ID in the session's full flowsheet map; without it (the session
        // ended or changed patient) there is nothing to show.
        FlowsheetRowWithReadings rowWithReadings = (FlowsheetRowWithReadings) SessionStore.getFullFlowsheetMap(flowsheet.getId()).get(rowId);
        this.rowWithReadings = rowWithReadings;
        if (rowWithReadings == null) {
            // finish() does not return from this method, so isRightToLeft below is still set.
            finish();
        }
        // This flag decides both the slot order of the tab buttons and how slot indexes map to
        // DayWeekMonthYear values.
        isRightToLeft = com.brivitra.patientengagement.core.utilities.LocaleUtil.isRightToLeft(getBaseContext());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void setupViews() {
        fragmentContainer = (FrameLayout)findViewById(R.id.wp_general_fragment_container);
        // The app bar may still be null when views are set up, so the bottom margin is applied on
        // the first pre-draw pass after it exists.
        fragmentContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if(appBarLayout != null) {
                    // The listener is removed only once the margin is set; until then it runs
                    // before every draw and keeps waiting. Returning true lets each frame draw.
                    fragmentContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams();
                    // The bottom margin equals the full app bar height, so a 168 px bar leaves 168
                    // px. onOffsetChanged adjusts this as the bar scrolls.
                    params.setMargins(0,0, 0, appBarLayout.getMeasuredHeight());
                    fragmentContainer.requestLayout();
                    return true;
                }
                return true;
            }
        });

        String title = rowWithReadings.getDisplayName();
        String category = rowWithReadings.getCategory();
        // This compares exact classes, so only FlowsheetInsulinRowWithReadings itself gets the
        // units suffix. Other rows get their category appended when one is present, and otherwise
        // keep the bare display name.
        if (rowWithReadings.getClass() == FlowsheetInsulinRowWithReadings.class) {
            title = getString(R.string.wp_flowsheet_row_detail_title_with_unit, title, getString(R.string.wp_trackmyhealth_units));
        } else if (!StringUtils.isNullOrEmpty(category)) {
            title = getString(R.string.wp_flowsheet_row_detail_title_with_unit, title, category);
        }
        setTitle(title);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager may already hold the fragment in this container, so
        // it is looked up before a new one is made.
        detailFragment = (FlowsheetDetailFragment)fm.findFragmentById(R.id.wp_general_fragment_container);

        if (detailFragment == null) {
            detailFragment = FlowsheetDetailFragment.newInstance(flowsheet, rowId);
        }

        // Adding only when the fragment is not yet attached prevents a second copy stacked in the
        // same container.
        if (!detailFragment.isAdded()) {
            FragmentTransaction trans = fm.beginTransaction();
            trans.add(R.id.wp_general_fragment_container, detailFragment);
            trans.commit();
        }

        // Runs here so the tab buttons' visibility matches the orientation from the first layout.
        updateActionBarVisibility();
    }

    /**
     * The row is read directly from the session store in setupActivity, so these load and state
     * hooks are left empty or return false or null.
     */
    @Override
    protected void onDataLoaded() {}

    @Override
    protected boolean needsRefresh() {
        return false;
    }

    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {}

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {}

    @Override
    protected boolean restoreRetainedState(Object objToResume) {
        return false;
    }

    // Clean up the detail fragment when the activity is finishing
    @Override
    public void onPause() {
        super.onPause();
        // The fragment is removed only when the activity is finishing, not on every pause, so a
        // fragment kept across a configuration change is not torn down.
        if (isFinishing() && detailFragment != null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.remove(detailFragment);
            trans.commit();
        }
    }

    @Override
    protected void loadData() {}

    /// Action Bar Initialization Methods

    @Override
    protected void setupActionBar() {
        // With no action bar, or with the custom bar disabled, actionBarContainer stays null and
        // the tab buttons are never made.
        if(actionBar == null || !AppLauncher.isCustomActionBarEnabled()){
            return;
        }
        actionBar.setCustomView(ActionBarUtil.createCustomView(this));
        actionBar.setDisplayShowCustomEnabled(true);

        // Set up the day, week, month, year widgets in the action bar.
        actionBarContainer = (LinearLayout) actionBar.getCustomView().findViewById(R.id.wp_actionbar_right_container);
        int[] resIds = getTabLabelResIds();
        // Buttons are created and added to the container in day, week, month, year order; only the
        // array slot is mirrored for right-to-left. For example, with isRightToLeft the day button
        // (i = 0) goes to slot 3 and the year button (i = 3) to slot 0.
        for (int i = 0; i < dayWeekMonthYearButtons.length; i++) {
            Button dayWeekMonthYearButton = createTabButton(resIds[i]);
            int tabIndex = i;
            if (isRightToLeft) {
                tabIndex = resIds.length - i - 1;
            }
            dayWeekMonthYearButtons[tabIndex] = dayWeekMonthYearButton;
            actionBarContainer.addView(dayWeekMonthYearButton);
        }

        for (int i = 0; i < dayWeekMonthYearButtons.length; i++) {
            final int index = i;
            // Each listener turns its slot index back into a DayWeekMonthYear through
            // DayWeekMonthYear.get, using the same direction flag that filled the slots.
            dayWeekMonthYearButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDayWeekMonthYearSelected(DayWeekMonthYear.get(index, isRightToLeft));
                }
            });
        }
        // Only the saved tab is restyled here. The other buttons keep the look inflated from the
        // layout until selectTab runs.
        styleSelectedTab(DayWeekMonthYearState.getSelectedPosition(isRightToLeft));
    }

    private Button createTabButton(int stringId) {
        // The container is passed only to supply layout params, with attachToRoot false;
        // setupActionBar adds the button itself.
        Button dayWeekMonthYearButton = (Button) getLayoutInflater().inflate(R.layout
                        .wp_day_week_month_year_button, actionBarContainer, false);
        dayWeekMonthYearButton.setText(stringId);
        return dayWeekMonthYearButton;
    }

    /**
     * Returns the tab label resource IDs in day, week, month, year order.
     */
    private int[] getTabLabelResIds() {
            return new int[] {
                    R.string.wp_day_week_month_year_tab_day_lite,
                    R.string.wp_day_week_month_year_tab_week_lite,
                    R.string.wp_day_week_month_year_tab_month_lite,
                    R.string.wp_day_week_month_year_tab_year_lite,
            };
    }

    /**
     * The selected look is branded bar-tint text on a white background. Both style methods skip
     * silently when the custom bar was never set up.
     */
    private void styleSelectedTab(int position) {
        if (actionBarContainer == null) {
            return;
        }
        dayWeekMonthYearButtons[position].setTextColor(ContextProvider.getInstance().getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR));
        dayWeekMonthYearButtons[position].setBackgroundResource(R.color.wp_White);
    }

    private void styleUnselectedTab(int position) {
        if (actionBarContainer == null) {
            return;
        }
        dayWeekMonthYearButtons[position].setTextColor(DrawableLoader.getColor(getResources(), R.color.wp_White));
        dayWeekMonthYearButtons[position].setBackgroundResource(R.drawable.wp_day_week_month_year_background);
    }

    /**
     * Saves the position in DayWeekMonthYearState and restyles all four buttons so one appears
     * selected. A position outside 0 to 3 saves nothing and leaves every button unselected.
     */
    private void selectTab(int position) {
        for (int i = 0; i < dayWeekMonthYearButtons.length; i++) {
            if (position == i) {
                DayWeekMonthYearState.setSelectedPosition(i);
                styleSelectedTab(i);
            } else {
                styleUnselectedTab(i);
            }
        }
    }

    @Override
    public void onPickerDismissed() {
        // The isAdded check covers callbacks that arrive after the fragment was removed or before
        // it was attached.
        if (detailFragment != null && detailFragment.isAdded()) {
            detailFragment.onDatePickerFinished();
        }
    }

    @Override
    public void onDayWeekMonthYearSelected(DayWeekMonthYear type) {
        if (detailFragment != null && detailFragment.isAdded()) {
            detailFragment.setDayWeekMonthYear(type);
        }
        // type.getPosition with the direction flag gives the array slot, matching how
        // setupActionBar filled the slots.
        selectTab(type.getPosition(isRightToLeft));
    }

    /**
     * Shows the day, week, month, year buttons in landscape on supported devices when the row allows it, hides them otherwise
     */
    private void updateActionBarVisibility() {
        // actionBarContainer is set only by setupActionBar when a custom action bar is enabled.
        if (actionBarContainer == null) {
            return;
        }
        // The tabs show only when all three conditions hold: landscape, a tablet, and row flag B.
        // A phone in landscape still hides them.
        if (isLandscape && DeviceUtil.isTablet(this) && rowWithReadings.isFlagB()) {
            actionBarContainer.setVisibility(View.VISIBLE);
        } else {
            actionBarContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // This is re-evaluated here because a configuration change handled by this method does not
        // run setupActivity again.
        isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        updateActionBarVisibility();
    }

    @Override
    public boolean onDateSelected(DatePickerFragment fragment, int selectedYear, int selectedMonth,
                      int selectedDay) {
        int appropriateDay = selectedDay;

        boolean isFragmentValid = detailFragment != null && detailFragment.isAdded();

        // Calendar months are zero-based, so 0 is a valid month, while the year must be positive.
        // Day 0 also passes and, since Calendar is lenient by default, becomes the last day of the
        // previous month.
        if (selectedYear > 0 && selectedMonth >= 0 && appropriateDay >= 0 && isFragmentValid) {
            Calendar date = Calendar.getInstance(LocaleUtil.getCurrentLocale());
            // Only year, month and day are set; the time-of-day fields keep the current time from
            // getInstance.
            date.set(selectedYear, selectedMonth, appropriateDay);
            detailFragment.setSelectedDate(date.getTime());
        }

        // The fragment is told the picker finished even when the date was rejected, as long as it
        // is attached.
        if (isFragmentValid) {
            detailFragment.onDatePickerFinished();
        }

        return true;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);
        if (fragmentContainer != null && appBarLayout != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams();
            // verticalOffset is zero when the app bar is fully expanded and negative as it scrolls
            // away, so the margin shrinks with it. For example, a 168 px bar scrolled by 56 px
            // gives 168 + (-56) = 112 px.
            params.setMargins(0,0, 0, verticalOffset + appBarLayout.getMeasuredHeight());
            fragmentContainer.requestLayout();
        }
    }
}
