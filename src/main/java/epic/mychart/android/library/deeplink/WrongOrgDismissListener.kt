package epic.mychart.android.library.deeplink

import android.content.DialogInterface
import epic.mychart.android.library.dialogs.AlertDialogHelper

/**
 * Both handlers do nothing; closing the wrong-org message takes no further action.
 */
class WrongOrgDismissListener internal constructor() : AlertDialogHelper.DismissListener {
    override fun onButtonClick(dialog: DialogInterface, which: Int) {}

    override fun onDismiss(dialog: DialogInterface) {}
}
