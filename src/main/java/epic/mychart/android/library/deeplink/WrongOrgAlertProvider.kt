/*
 * Shows an alert when a deep link points to a different organization, and what it offers depends
 * on whether an org id was supplied. With an org id, a confirm dialog offers to log out.
 * Confirming saves the org id in PendingDeepLink, stores a copy of the link as DeepLinkManager's
 * pending link, and logs out. Without an org id, a plain alert is shown instead.
 */
package epic.mychart.android.library.deeplink

import com.brivitra.patientengagement.core.utilities.StringUtils
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkAlertProvider
import epic.mychart.android.library.R
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.pushnotifications.PendingDeepLink
import epic.mychart.android.library.utilities.AppLauncher
import epic.mychart.android.library.utilities.StringUtil
import java.io.Serializable

/**
 * Presents an alert dialog if the deep link is pointing to a different org.
 */
class WrongOrgAlertProvider(val orgId: String?) : IDeepLinkAlertProvider, Serializable {

    override fun showAlert(context: Context, deepLink: IDeepLink) {
        if (!StringUtils.isNullOrEmpty(orgId)) {
            AlertDialogHelper.showConfirmDialog(context, 0, R.string.wp_pn_wrong_org_logout_android, 0, 0, false, object : AlertDialogHelper.ConfirmDialogListener {
                override fun onNegativeClick(dialog: DialogInterface, which: Int) {
                }

                // The Activity is finished only when the context is one; any other context is left
                // as is.
                override fun onDismiss(dialog: DialogInterface) {
                    (context as? Activity)?.finish()
                }

                override fun onPositiveClick(dialog: DialogInterface, which: Int) {
                    PendingDeepLink.getInstance().setUrl(orgId)
                    // The alert provider is removed before the link is copied into the pending
                    // slot, so the saved link no longer carries this provider.
                    deepLink.params.remove(DeepLinkParam.AlertProvider)
                    DeepLinkManager.pendingDeepLink = DeepLink.fromDeepLink(deepLink)
                    AppLauncher.logout(context, false, false)
                }
            })
        } else {
            // The safe cast yields null for a non-Activity context, in which case the dismiss
            // listener finishes nothing.
            AlertDialogHelper.showAlert(context, 0, R.string.wp_pn_wrong_org_android, 0, WrongOrgDismissListener(context as? Activity))
        }
    }
}
