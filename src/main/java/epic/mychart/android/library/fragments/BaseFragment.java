package epic.mychart.android.library.fragments;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.dialogs.AlertDialogHelper;

/**
 * A fragment of the logged-in app, with the app's handling of failed web requests.
 */
public class BaseFragment extends Fragment {
    /**
     * Tells the user that a request failed; closes the hosting screen once the alert is dismissed
     * if finishOnDismiss.
     */
    protected void onWebServiceTaskFailed(ServerError error, final boolean finishOnDismiss) {
        // An alert can't be shown on a detached or finishing activity, so in that case the failure
        // is dropped without telling the user.
        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialogHelper.showAlert(activity, null, getString(R.string.wp_generic_servererror), null, new AlertDialogHelper.DismissListener() {
            @Override
            public void onButtonClick(DialogInterface dialog, int which) {
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Finishing here, not in onButtonClick, closes the screen however the alert goes
                // away, not only by its button.
                if (finishOnDismiss) {
                    activity.finish();
                }
            }
        });
    }
}
