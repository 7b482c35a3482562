/*
 * Implements the deep link component API mostly by delegating to DeepLinkManager and the
 * PendingDeepLink singleton. Most entry points that open a link go through executeDeepLink, after
 * null parameter maps and option sets have been replaced with empty collections. executeDeepLink
 * runs the link and, when it fails, shows a generic failure alert with the result's message. The
 * pending-link accessors read and clear DeepLinkManager.pendingDeepLink. The pre-login org
 * accessors read and clear the URL held by PendingDeepLink.
 */
package epic.mychart.android.library.deeplink

import com.brivitra.patientengagement.core.utilities.StringUtils
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import epic.mychart.android.library.R
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.api.general.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.pushnotifications.PendingDeepLink
import epic.mychart.android.library.utilities.StringUtil
import java.util.EnumMap

/**
 * A component that will handle Deep Links.
 */
class DeepLinkComponent : IDeepLinkComponentAPI {

    /**
     * Returns true only for ExecuteSuccess. Any other result returns false and may also show an
     * alert, so callers get both a user-facing message and a boolean.
     */
    private fun executeDeepLink(context: Context, url: String?, params: Map<DeepLinkParam, Any?>, options: Set<DeepLinkOption>): Boolean {
        val result = DeepLinkManager.executeDeepLinkUrlWithParamsAndOptions(context, url, params, options)
        if (result != WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
            val errorMessage = result.getErrorMessage(context)
            // When the result yields a null or empty message, no alert is shown, but the method
            // still returns false.
            if (!StringUtils.isNullOrEmpty(errorMessage)) {
                AlertDialogHelper.showAlert(context, context.getString(R.string.wp_generic_failure_title), errorMessage)
            }
        }

        return (result == WPAPIDeepLinkExecuteResult.ExecuteSuccess)
    }

    /**
     * @see IDeepLinkComponentAPI#openDeepLinkUrl
     */
    override fun openDeepLinkUrl(context: Context, url: String?): Boolean {
        // Runs the bare URL with a fresh empty EnumMap keyed by DeepLinkParam and an empty option
        // set.
        return executeDeepLink(context, url, EnumMap<DeepLinkParam, Any>(DeepLinkParam::class.java), HashSet<DeepLinkOption>())
    }

    /**
     * @see IDeepLinkComponentAPI#getPendingDeepLink
     */
    override fun getPendingDeepLink(): IDeepLink? {
        return DeepLinkManager.pendingDeepLink
    }

    /**
     * @see IDeepLinkComponentAPI#clearPendingDeepLink
     */
    override fun clearPendingDeepLink() {
        DeepLinkManager.pendingDeepLink = null
    }

    /**
     * @see IDeepLinkComponentAPI#getPreLoginOrgId
     */
    override fun getPreLoginOrgId(): String {
        // Reports the URL stored in PendingDeepLink as the org id, or an empty string when none is
        // stored.
        return PendingDeepLink.getInstance().url ?: ""
    }

    /**
     * @see IDeepLinkComponentAPI#createDeepLinkForFeature
     */
    override fun createDeepLinkForFeature(feature: DeepLinkFeatureIdentifier, parameters: HashMap<String, String>?): IDeepLink {
        // Passes true, so links built through this API always require an HTTP link.
        return buildDeepLink(feature, parameters, true)
    }

    /**
     * @see IDeepLinkComponentAPI#openDeepLink
     */
    override fun openDeepLink(context: Context, deepLink: IDeepLink?): Boolean {
        val deepLinkUrl = deepLink?.url
        // A null deepLink still reaches executeDeepLink, with a null URL and empty parameters and
        // options.
        val params = deepLink?.params ?: EnumMap<DeepLinkParam, Any>(DeepLinkParam::class.java)
        val options = deepLink?.options2 ?: HashSet<DeepLinkOption>()

        return executeDeepLink(context, deepLinkUrl, params, options)
    }

    /**
     * @see IDeepLinkComponentAPI#getDeepLinkIntent
     */
    override fun getDeepLinkIntent(deepLink: String, context: Context): Intent? {
        return DeepLinkManager.getIntentForUrl(deepLink, context)
    }

    /**
     * Builds a deep link for the given feature and parameters.
     */
    fun buildDeepLink(feature: DeepLinkFeatureIdentifier, parameters: HashMap<String, String>?, requireHttpLink: Boolean): IDeepLink {
        // A fixed scheme prefix is passed along with the flag, and the manager builds the URL from
        // the feature and parameters.
        val deepLinkUrl = DeepLinkManager.buildDeepLinkUrlWithFlag("epichttp://", feature, parameters, requireHttpLink)
        return DeepLink(deepLinkUrl)
    }

    /**
     * @see IDeepLinkComponentAPI#parseDeepLink
     */
    override fun parseDeepLink(uri: Uri): IDeepLink {
        return DeepLink(uri.toString())
    }

    /**
     * @see IDeepLinkComponentAPI#handleDeepLink
     */
    override fun handleDeepLink(context: Context, deepLink: String?, params: Map<DeepLinkParam, Any?>?, options: Set<DeepLinkOption>?): Boolean {
        // Unlike tryHandleDeepLink, this passes the caller's options through instead of always
        // using none.
        return executeDeepLink(context, deepLink, params ?: EnumMap(DeepLinkParam::class.java), options ?: HashSet())
    }

    /**
     * @see IDeepLinkComponentAPI#tryHandleDeepLink
     */
    override fun tryHandleDeepLink(context: Context, deepLinkUrl: String?, params: Map<DeepLinkParam, Any?>?): Boolean {
        // Options are always empty here, and only params fall back to an empty map when null.
        return executeDeepLink(context, deepLinkUrl, params ?: EnumMap(DeepLinkParam::class.java), HashSet<DeepLinkOption>())
    }

    /**
     * @see IDeepLinkComponentAPI#clearPreLoginOrgId
     */
    override fun clearPreLoginOrgId() {
        PendingDeepLink.getInstance().clearUrl()
    }
}
