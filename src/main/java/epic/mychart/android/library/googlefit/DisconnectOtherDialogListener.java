/*
 * Handles the confirm dialog for unlinking another device. The positive button calls
 * removeOtherDevice on the fragment held by the UnlinkDeviceClickListener, passing that listener's
 * device and cell. The negative button and dismiss do nothing, so the cell stays.
 */
package epic.mychart.android.library.googlefit;

import android.content.DialogInterface;

import epic.mychart.android.library.dialogs.AlertDialogHelper;

class DisconnectOtherDialogListener implements AlertDialogHelper.ConfirmDialogListener
{
    /**
     * Holds the click listener for one device cell, so the dialog result reaches the right
     * fragment, device and layout.
     */
    final UnlinkDeviceClickListener unlinkListener;

    DisconnectOtherDialogListener(final UnlinkDeviceClickListener unlinkListener)
    {
        this.unlinkListener = unlinkListener;
    }

    @Override
    public void onPositiveClick(DialogInterface dialog, int which)
    {
        unlinkListener.fragment.removeOtherDevice(unlinkListener.device, unlinkListener.layout);
    }

    @Override
    public void onNegativeClick(DialogInterface dialog, int which)
    {
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
    }
}
