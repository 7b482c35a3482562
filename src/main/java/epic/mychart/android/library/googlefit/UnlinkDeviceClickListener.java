/*
 * Handles a tap on the unlink button of another linked device's cell. It builds a confirmation
 * dialog that names the device. The dialog's DisconnectOtherDialogListener reads this object's
 * fragment, device and layout and, on confirm, calls removeOtherDevice with them.
 */
package epic.mychart.android.library.googlefit;

import android.view.View;
import android.widget.LinearLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;

class UnlinkDeviceClickListener implements View.OnClickListener
{
    /**
     * Package-private so DisconnectOtherDialogListener can reach the fragment, device and cell.
     */
    final GoogleFitLinksFragment fragment;
    final LinkedDevice device;
    final LinearLayout layout;

    UnlinkDeviceClickListener(final GoogleFitLinksFragment fragment, final LinkedDevice device, final LinearLayout layout)
    {
        this.fragment = fragment;
        this.device = device;
        this.layout = layout;
    }

    @Override
    public void onClick(View v)
    {
        String title = fragment.getString(R.string.wp_google_fit_disconnect_other_connection_title);
        String message = fragment.getString(R.string.wp_google_fit_disconnect_other_connection_message, device.getName());
        String positive = fragment.getString(R.string.wp_google_fit_disconnect_other_connection_positive);
        String negative = fragment.getString(R.string.wp_google_fit_disconnect_other_connection_negative);

        AlertDialogHelper.showConfirmDialog(fragment.getContext(), title, message, positive, negative, new DisconnectOtherDialogListener(this));
    }
}
