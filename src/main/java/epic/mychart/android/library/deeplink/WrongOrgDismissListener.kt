package epic.mychart.android.library.deeplink

import android.app.Activity
import android.content.DialogInterface
import epic.mychart.android.library.dialogs.AlertDialogHelper

/**
 * Closing the wrong-org message closes the screen that showed it, if any.
 */
class WrongOrgDismissListener internal constructor(private val activity: Activity?) : AlertDialogHelper.DismissListener {
    override fun onButtonClick(dialog: DialogInterface, which: Int) {}

    override fun onDismiss(dialog: DialogInterface) {
        activity?.finish()
    }
}
