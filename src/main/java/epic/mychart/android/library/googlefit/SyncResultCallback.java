/*
 * Ends a manual sync after the upload, working on the fragment through its SyncNowCallback owner.
 * It clears the syncing flag, refreshes the last-sync texts and restores the content unless the
 * activity is finishing. On SUCCESS it marks the result for a reload, saves each row name under
 * the linked id in GoogleFitDb and shows a confirmation. Any other result shows an error message,
 * and DISCONNECTED also signs out. Finally it clears connectedNow and finishes the activity when
 * asked.
 */
package epic.mychart.android.library.googlefit;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.dialogs.AlertDialogHelper;

import java.util.Map;

class SyncResultCallback implements GoogleFitApi.SyncCallback
{
    final SyncNowCallback owner;
    /**
     * Raw Map from SyncTask; keys are cast to Integer and values to String when saved.
     */
    final Map rowNames;

    SyncResultCallback(final SyncNowCallback owner, final Map rowNames)
    {
        this.owner = owner;
        this.rowNames = rowNames;
    }

    @Override
    public void onSyncComplete(final GoogleFitSyncResult finalResult)
    {
        owner.fragment.syncing = false;
        owner.fragment.refreshSyncStatus();
        if (!owner.finishActivity)
        {
            owner.fragment.syncingView.setVisibility(View.GONE);
            owner.fragment.linksRoot.setVisibility(View.VISIBLE);
        }

        int strRes;
        if (finalResult == GoogleFitSyncResult.SUCCESS)
        {
            // The key is spelled out with the fragment's class name, matching the PKG prefix used
            // there.
            owner.fragment.resultIntent.putExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_RELOAD_READINGS", true);
            owner.fragment.getActivity().setResult(Activity.RESULT_OK, owner.fragment.resultIntent);

            for (Object o : rowNames.keySet())
            {
                int i = (Integer)o;
                GoogleFitDb.saveRowData(owner.fragment.linkedId, i, (String)rowNames.get(i));
            }
            strRes = R.string.wp_google_fit_sync_now_message;
            String orgName = MyChartManager.getApplicationName(owner.fragment.getContext());
            String message = owner.fragment.getString(strRes, orgName);
            if (!owner.finishActivity && owner.anchorView != null)
            {
                Snackbar.make(owner.anchorView, message, Snackbar.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(owner.fragment.getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // DISCONNECTED signs out, which clears stored prefs and resets the UI. TIMEOUT has its
            // own message, and every other non-success result gets the server-error message.
            if (finalResult == GoogleFitSyncResult.DISCONNECTED)
            {
                owner.fragment.signOut();
                strRes = R.string.wp_google_fit_disconnected_another_device;
            }
            else if (finalResult == GoogleFitSyncResult.TIMEOUT)
            {
                strRes = R.string.wp_google_fit_sync_fail_timeout;
            }
            else
            {
                strRes = R.string.wp_google_fit_sync_fail_server_error;
            }

            // A Toast survives the activity finishing, while a dialog is used when the screen
            // stays open.
            if (owner.finishActivity)
            {
                Toast.makeText(owner.fragment.getContext(), strRes, Toast.LENGTH_LONG).show();
            }
            else
            {
                AlertDialogHelper.showError(owner.fragment.getContext(), strRes);
            }
        }
        // Cleared whatever the result, the same as in onNoNewData.
        owner.fragment.connectedNow = false;
        if (owner.finishActivity)
        {
            owner.fragment.getActivity().finish();
        }
    }
}
