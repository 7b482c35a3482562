/*
 * Loads the current patient's flowsheets from the "flowsheets" service and copies each flowsheet's
 * rows into the session map for that flowsheet's id. It then builds a plain vertical list: a
 * heading per row group, followed by one two-line item per row of that group found in the map.
 * Each item shows the row's name and its latest reading. The loaded list doubles as the retained
 * state, so a non-null flowsheets means "loaded", while isDataDisplayed tracks whether the views
 * reflect it. The Google Fit menu item fetches Google Fit info first and reloads everything when
 * the links screen's result asks for it.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.googlefit.GoogleFitApi;
import epic.mychart.android.library.googlefit.GoogleFitInfo;
import epic.mychart.android.library.googlefit.GoogleFitLinksFragment;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Track My Health: the current patient's flowsheets, loaded from the server, each row under its
 * group's heading with its latest reading. A row opens its history (FlowsheetRowDetailActivity).
 */
public class TrackMyHealthActivity extends TitledMyChartActivity {
    /**
     * Request code that lets onActivityResultReceived pick out the result of the Google Fit links
     * screen.
     */
    private static final int REQUEST_GOOGLE_FIT = 1;
    /**
     * Result extra that requests a reload; it is read with false as the default, so a result
     * without it leaves the list as it is.
     */
    private static final String EXTRA_RELOAD_READINGS = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_RELOAD_READINGS";

    /**
     * Null until a load finishes or retained state is restored; isDataLoaded depends only on this
     * being non-null.
     */
    private List<Flowsheet> flowsheets;
    /**
     * Set only at the end of onDataLoaded and cleared before a reload.
     */
    private boolean isDataDisplayed;

    private LinearLayout listView;
    private TextView emptyView;

    public static Intent makeIntent(Context context) {
        return new Intent(context, TrackMyHealthActivity.class);
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_trackmyhealth;
    }

    @Override
    protected void setupViews() {
        listView = findViewById(R.id.wp_trackmyhealth_list);
        emptyView = findViewById(R.id.wp_trackmyhealth_empty);
    }

    @Override
    protected void setupTitle() {
        setTitle(R.string.wp_trackmyhealth_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wp_trackmyhealth, menu);
        return true;
    }

    /**
     * "Google Fit" opens the record's Google Fit link, once the portal has told what it is.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.wp_trackmyhealth_google_fit) {
            return super.onOptionsItemSelected(item);
        }
        // The info arrives asynchronously, so the links screen starts only in onLoaded, and a
        // failure goes to the shared server error handling. The item is reported as handled right
        // away either way.
        GoogleFitApi.loadInfo(new GoogleFitApi.InfoCallback() {
            @Override
            public void onLoaded(GoogleFitInfo info) {
                startActivityForResult(ComponentActivity.makeIntent(TrackMyHealthActivity.this, GoogleFitLinksFragment.newInstance(info,
                        info.getRowNames(), info.getDecimals(), info.getWeightUnits(), false)), REQUEST_GOOGLE_FIT);
            }

            @Override
            public void onFailed(ServerError error) {
                handleServerError(error);
            }
        });
        return true;
    }

    /**
     * Readings that Google Fit synced are loaded again.
     */
    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
        // Both fields are cleared before loadData so that, during the reload, the activity reports
        // neither loaded nor displayed data.
        if (requestCode == REQUEST_GOOGLE_FIT && data != null && data.getBooleanExtra(EXTRA_RELOAD_READINGS, false)) {
            flowsheets = null;
            isDataDisplayed = false;
            loadData();
        }
    }

    @Override
    protected boolean shouldShowProgress() {
        return true;
    }

    @Override
    protected void loadData() {
        CustomAsyncTask<FlowsheetList> task = new CustomAsyncTask<>(this, new ResultCallback<FlowsheetList>() {
            @Override
            public void onSuccess(FlowsheetList result) {
                // The rows stay in the session, where each row's history finds them.
                for (Flowsheet flowsheet : result.items) {
                    // putAll overwrites entries with the same row id and leaves any others already
                    // in the map. The rows must be stored before onDataLoaded, which reads them
                    // from this map rather than from the flowsheet.
                    SessionStore.getFullFlowsheetMap(flowsheet.getId()).putAll(flowsheet.getRows());
                }
                flowsheets = result.items;
                onDataLoaded();
            }

            @Override
            public void onFailure(ServerError error) {
                handleServerError(error, true);
            }
        });
        // The answer is parsed into a FlowsheetList; onSuccess receives it and onFailure receives
        // the error.
        task.executeGet("flowsheets", null, FlowsheetList.class, "Flowsheets", SessionStore.getLocalUserIndex());
    }

    @Override
    protected boolean isDataLoaded() {
        return flowsheets != null;
    }

    @Override
    protected boolean isDataDisplayed() {
        return isDataDisplayed;
    }

    @Override
    protected Object getRetainedState() {
        return flowsheets;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean restoreRetainedState(Object retainedState) {
        // Unchecked cast: the retained object is whatever getRetainedState returned, the raw
        // flowsheet list.
        flowsheets = (List<Flowsheet>) retainedState;
        return true;
    }

    /**
     * Lists each group's rows under the group's name; the flowsheet's own name heads the rows
     * of no group.
     */
    @Override
    protected void onDataLoaded() {
        dismissProgressDialog();
        // Clearing first lets this run again after a reload or restore without duplicating items.
        listView.removeAllViews();
        for (Flowsheet flowsheet : flowsheets) {
            for (FlowsheetRowGroup group : flowsheet.getRowGroups()) {
                FlowsheetSectionHeader header = new FlowsheetSectionHeader(group.isUnassigned() ? flowsheet.getName() : group.getName());
                // The heading is added lazily, on the group's first row found in the map, so a
                // group with no stored rows gets no heading. Example: ids [a, b] with only b
                // stored gives the heading, then b.
                boolean hasRows = false;
                for (String rowId : group.getRowIds()) {
                    // The rows of a pair are listed once, under the first's id.
                    FlowsheetRowWithReadings row = SessionStore.getFullFlowsheetMap(flowsheet.getId()).get(rowId);
                    // An id missing from the map is skipped.
                    if (row != null) {
                        if (!hasRows) {
                            addHeader(header);
                            hasRows = true;
                        }
                        addRow(flowsheet, row);
                    }
                }
            }
        }
        // Shown only when no heading or row was added at all.
        emptyView.setVisibility(listView.getChildCount() == 0 ? View.VISIBLE : View.GONE);
        isDataDisplayed = true;
    }

    private void addHeader(FlowsheetSectionHeader header) {
        TextView view = (TextView) LayoutInflater.from(this).inflate(R.layout.wp_trackmyhealth_header, listView, false);
        view.setText(header.getTitle());
        listView.addView(view);
    }

    private void addRow(final Flowsheet flowsheet, final FlowsheetRowWithReadings row) {
        View view = LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_2, listView, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(row.getDisplayName());
        // The last display reading is taken as the latest. For readings [r1, r2, r3], text2 shows
        // r3's formatted value and its FULL date; an empty list shows the "no readings yet" text
        // instead.
        List<FlowsheetReading> readings = FlowsheetDetailFragment.getDisplayReadings(row);
        String latest = getString(R.string.wp_trackmyhealth_no_readings_yet);
        if (!readings.isEmpty()) {
            FlowsheetReading reading = readings.get(readings.size() - 1);
            latest = getString(R.string.wp_trackmyhealth_latest_reading, FlowsheetDetailFragment.formatReading(this, row, reading),
                    DateUtil.formatDate(this, reading.getReadingDate(), DateUtil.DateFormatType.FULL));
        }
        ((TextView) view.findViewById(android.R.id.text2)).setText(latest);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the flowsheet and the row id, not the row itself.
                startActivity(FlowsheetRowDetailActivity.createIntent(TrackMyHealthActivity.this, flowsheet, row.getRowId()));
            }
        });
        listView.addView(view);
    }

    /**
     * The answer of the flowsheets service.
     */
    public static class FlowsheetList implements XmlParsable {
        private final List<Flowsheet> items = new ArrayList<>();

        @Override
        public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
            // Appends every "Flowsheet" element under elementName, so parsing twice into the same
            // object accumulates items.
            items.addAll(XmlParserUtil.parseList(parser, "Flowsheet", elementName, Flowsheet.class).getItems());
        }
    }
}
