/*
 * Receives SyncTask's outcome for a manual sync started from the fragment. With no new data, it
 * clears the fragment's syncing and connectedNow flags and restores the content unless the
 * activity is to finish. It then shows a message and finishes the activity if asked. With
 * readings, it uploads them through GoogleFitApi using the fragment's linked id, decimals,
 * Wi-Fi-only flag and enabled row names, and hands the result to SyncResultCallback.
 */
package epic.mychart.android.library.googlefit;

import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.utilities.AppPreferences;

import java.util.List;
import java.util.Map;

class SyncNowCallback implements SyncTask.Listener
{
    final GoogleFitLinksFragment fragment;
    final boolean finishActivity;
    final View anchorView;

    SyncNowCallback(final GoogleFitLinksFragment fragment, final boolean finishActivity, final View anchorView)
    {
        this.fragment = fragment;
        this.finishActivity = finishActivity;
        this.anchorView = anchorView;
    }

    @Override
    public void onNoNewData()
    {
        fragment.syncing = false;
        fragment.connectedNow = false;
        if (!finishActivity)
        {
            fragment.syncingView.setVisibility(View.GONE);
            fragment.linksRoot.setVisibility(View.VISIBLE);
            fragment.showLastSync();
        }
        // The Snackbar needs a live anchor and a screen that stays open; when finishing, or with
        // no anchor, a Toast is used instead.
        if (!finishActivity && anchorView != null)
        {
            Snackbar.make(anchorView, R.string.wp_google_fit_sync_now_no_new_data_message, Snackbar.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(fragment.getContext(), R.string.wp_google_fit_sync_now_no_new_data_message, Toast.LENGTH_SHORT).show();
        }
        if (finishActivity)
        {
            fragment.getActivity().finish();
        }
    }

    @Override
    public void onReadingsReady(List<FlowsheetReading> readings, Map<Integer, String> rowNames)
    {
        // The row names from SyncTask pass through to SyncResultCallback, which stores them after
        // a successful upload.
        GoogleFitApi.uploadReadings(MyChartManager.getUrlForWebServices(), AppPreferences.getDeviceId(), fragment.linkedId, GoogleFitApi.isMultiRow(), fragment.decimals, readings, fragment.wifiOnly, fragment.getEnabledRowNames(), true
           , new SyncResultCallback(this, rowNames));
    }
}
