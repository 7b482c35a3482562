/*
 * Shows the activities of a patient's current encounter as rows, then adds a count of new items to
 * each. onCreate reads the patient, the open activity and the visit flag from the arguments, and
 * onViewCreated registers for badge invalidation broadcasts and requests the activity list. When
 * the list arrives, rows are built and the encounter is fetched to make an encounter context. Each
 * row's badge count is then loaded against that encounter, and a later broadcast for the same
 * encounter reloads one row's count.
 */
package com.brivitra.patientengagement.mychartnow.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.MyChartNowWebServiceHolder;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.R;

/**
 * The activities of the patient's current encounter, each with the number of its new items. One
 * activity may be the open one, and its visit logged, which has its count taken again.
 */
public class NowFragment extends Fragment implements IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded {
    /**
     * Package-visible so that ContextFragment and EncounterFragment read the patient context that
     * forPatient stores under this key.
     */
    static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.ui.NowFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ACTIVITY = "com.brivitra.patientengagement.mychartnow.ui.NowFragment.KEY_ACTIVITY";
    private static final String KEY_TRACK_VISIT = "com.brivitra.patientengagement.mychartnow.ui.NowFragment.KEY_TRACK_VISIT";

    private PatientContext patientContext;
    private String activity;
    private boolean trackVisit;
    /**
     * Null until the Now info has been fetched after the activities load; badge loads and the
     * broadcast receiver both need it.
     */
    private EncounterContext encounterContext;
    private LinearLayout activityList;
    private TextView errorView;
    /**
     * Maps each activity name to its row, so that a badge result or a broadcast can find the row
     * to update.
     */
    private final Map<String, TextView> rows = new HashMap<>();

    private final BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EncounterContext invalidated = intent.getParcelableExtra(MyChartNowComponentAPI.EXTRA_ENCOUNTER);
            // Broadcasts that arrive before the encounter is known, or that name another
            // encounter, are ignored; encounters are matched on their identifier.
            if (encounterContext != null && invalidated != null && invalidated.getEncounter() != null
                    && encounterContext.getEncounter().getIdentifier().equals(invalidated.getEncounter().getIdentifier())) {
                // Reloads only the named activity; loadBadge skips a name that has no row.
                loadBadge(intent.getStringExtra(MyChartNowComponentAPI.EXTRA_ACTIVITY));
            }
        }
    };

    public static Fragment getInstance(PatientContext patientContext) {
        return newInstance(patientContext, null, false);
    }

    /**
     * @param activity   the activity name that is open, or null
     * @param trackVisit whether opening the fragment counts as a visit of that activity
     */
    public static Fragment newInstance(PatientContext patientContext, String activity, boolean trackVisit) {
        NowFragment fragment = forPatient(new NowFragment(), patientContext);
        // These go into the bundle that forPatient has just set, so requireArguments cannot fail
        // here.
        fragment.requireArguments().putString(KEY_ACTIVITY, activity);
        fragment.requireArguments().putBoolean(KEY_TRACK_VISIT, trackVisit);
        return fragment;
    }

    /**
     * The fragment, with the patient's context as its argument.
     */
    static <T extends Fragment> T forPatient(T fragment, PatientContext patientContext) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The registered Now component, which handed out this fragment.
     */
    static MyChartNowComponentAPI api() {
        return ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, MyChartNowComponentAPI.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        patientContext = requireArguments().getParcelable(KEY_PATIENT_CONTEXT);
        activity = requireArguments().getString(KEY_ACTIVITY);
        trackVisit = requireArguments().getBoolean(KEY_TRACK_VISIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_now_fragment, container, false);
        activityList = view.findViewById(R.id.wp_now_list);
        errorView = view.findViewById(R.id.wp_now_error);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered for each view and undone in onDestroyView, so a fragment whose view is gone
        // gets no broadcasts.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(badgeReceiver, new IntentFilter(MyChartNowComponentAPI.ACTION_BADGE_INVALIDATED));
        api().loadActivities(patientContext, this);
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(badgeReceiver);
        // Cleared so that an activity list arriving after the view is gone is dropped in
        // myChartNowActivitiesLoaded.
        activityList = null;
        super.onDestroyView();
    }

    @Override
    public void myChartNowActivitiesLoaded(List<String> items) {
        if (activityList == null) {
            return;
        }
        if (items == null || items.isEmpty()) {
            errorView.setText(R.string.wp_now_no_activities);
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        for (String item : items) {
            TextView row = new TextView(getContext());
            row.setText(MyChartNowFeatureType.enumFromActivity(item).getTitle());
            // Marks the open activity, matched ignoring case; with no open activity, no row is
            // selected.
            row.setSelected(item.equalsIgnoreCase(activity));
            rows.put(item, row);
            activityList.addView(row);
        }
        // The activities were just loaded, so the encounter is in the cache.
        api().fetchNowInfo(patientContext, info -> {
            NowEncounter encounter = info.getEncounter();
            // Set before the loop below, because loadBadge reads the encounter's identifier and
            // UCI from it.
            encounterContext = ContextProvider.getInstance().getBedsideContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), encounter);
            for (String item : items) {
                loadBadge(item);
            }
            // The visit is logged only after the encounter context exists, once for each load of
            // the list.
            if (trackVisit) {
                api().logEncounterActivity(getContext(), encounterContext, activity);
            }
        }, null);
    }

    @Override
    public void myChartNowActivitiesError(int activitiesError) {
        if (errorView != null) {
            // A code of 0 falls back to the generic server error; before the view is created
            // errorView is null and nothing is shown.
            errorView.setText(activitiesError == 0 ? R.string.wp_generic_servererror : activitiesError);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void loadBadge(final String item) {
        if (!rows.containsKey(item)) {
            return;
        }
        // Asks for the badge count of one activity in this encounter, passing the encounter's
        // identifier and UCI.
        MyChartNowWebServiceHolder.getInstance()
                .getBadgeCountService(item, encounterContext, encounterContext.getEncounter().getIdentifier(), encounterContext.getEncounter().getUci())
                .setCompleteListener(badge -> {
                    // A result that arrives after the fragment has left its activity is dropped,
                    // since getText and getString need the fragment to be attached.
                    if (!isAdded()) {
                        return;
                    }
                    TextView row = rows.get(item);
                    CharSequence title = getText(MyChartNowFeatureType.enumFromActivity(item).getTitle());
                    // A count above zero is formatted into the title: a count of 3 gives the badge
                    // string with the title and 3. A count of 0 shows the bare title.
                    row.setText(badge.getCount() > 0 ? getString(R.string.wp_now_activity_badge, title, badge.getCount()) : title);
                })
                .run();
    }
}
