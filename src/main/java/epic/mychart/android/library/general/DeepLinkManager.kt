/*
 * Routes deep-link URLs to app screens. Each execute entry point builds a DeepLink from a URL, a
 * parameter map and an option set, then passes it to executeParsedDeepLink. That method runs an
 * ordered chain of checks (validity, external link, logout, login state, organization, patient,
 * extra server data) before the action listener takes the link or an intent starts the feature
 * activity. Links that cannot run yet are parked in pendingDeepLink and replayed by
 * deliverWPDataLoaderResult, or re-entered through executeIDeepLink once an asynchronous loader
 * finishes. getAccessResult answers the same access questions without launching anything, and
 * payment-window links open in a browser custom tab.
 */
package epic.mychart.android.library.general

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkAlertProvider
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.utilities.DeviceUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.trueOrNull
import com.brivitra.patientengagement.homepage.HomePageComponentAPI
import epic.mychart.android.library.R
import epic.mychart.android.library.api.general.IWPDeepLink
import epic.mychart.android.library.api.general.IWPDeepLinkActionListener
import epic.mychart.android.library.api.general.WPAPIActivityIdentifier
import epic.mychart.android.library.api.general.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.api.general.WPAccessResult
import epic.mychart.android.library.api.shared.IWPPerson
import epic.mychart.android.library.api.springboard.WPAPIHomepage
import epic.mychart.android.library.api.user.WPAPIUserManager
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader
import epic.mychart.android.library.maintenance.AppMaintenance
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.pushnotifications.PendingDeepLink
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.springboard.SpringboardIntents
import epic.mychart.android.library.utilities.MyChartRefComponentAPI
import epic.mychart.android.library.utilities.SessionStore
import epic.mychart.android.library.utilities.StringUtil
import epic.mychart.android.library.webapp.Parameter
import java.util.ArrayList
import java.util.EnumMap
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

/**
 * This is the primary API that will execute deep links.  By default, this will have sensible defaults to redirect you to
 * the apporpriate screen,
 */
class DeepLinkManager {
    companion object {
        /**
         * Optional hook consulted twice per execution: shouldExecuteDeepLink decides whether a
         * link for another known patient may switch context, and onDeepLinkInvoked may take the
         * link over entirely. When null, both answers count as false.
         */
        @JvmField
        var actionListener: IWPDeepLinkActionListener? = null

        /**
         * Link waiting to run. It is set when the user is not logged in or not fully
         * authenticated, cleared just before a link is dispatched, and replayed by
         * deliverWPDataLoaderResult. JvmField exposes it to Java as a plain static field.
         */
        @JvmField
        var pendingDeepLink: DeepLink? = null

        /**
         * Blocks a launch when the intent's query parameters name a remote organization (both
         * h2g_org_id and remoteOrgName non-empty) but the intent is not marked hasH2GSupported.
         * applyDeepLinkExtras sets that flag and the queryparameters list, so this expects an
         * intent built there. If either parameter is missing it returns ExecuteSuccess.
         */
        private fun validateH2GParameters(context: Context, intent: Intent): WPAPIDeepLinkExecuteResult {
            var remoteOrgId: String? = null
            var remoteOrgName: String? = null
            val queryParams = intent.getParcelableArrayListExtra<Parameter>(
                "queryparameters"
            ) ?: ArrayList()
            // Names are matched case-insensitively; if a name repeats, the last value wins.
            for (param in queryParams) {
                if ("h2g_org_id".equals(param.getName(), ignoreCase = true)) {
                    remoteOrgId = param.getValue()
                }
                if ("remoteOrgName".equals(param.getName(), ignoreCase = true)) {
                    remoteOrgName = param.getValue()
                }
            }
            // Example: org id and name both present with the flag absent gives an alert and
            // ExecuteFailedH2GUnsupported. The same parameters on a medications intent flagged
            // true give ExecuteSuccess.
            if (!StringUtils.isNullOrEmpty(remoteOrgId) && !StringUtils.isNullOrEmpty(remoteOrgName) && !intent.getBooleanExtra(
                    "hasH2GSupported",
                    false
                )
            ) {
                AlertDialogHelper.showAlert(
                    context, context.getString(
                        R.string.wp_community_deeplink_error_message,
                        SessionStore.getMyChartBrandName(),
                        remoteOrgName
                    )
                )
                return WPAPIDeepLinkExecuteResult.ExecuteFailedH2GUnsupported
            }
            return WPAPIDeepLinkExecuteResult.ExecuteSuccess
        }

        /**
         * Returns null to let execution continue, or a failure result. A missing wprId, or one
         * naming the person already current, continues unchanged, and an id unknown to the session
         * fails as not found. For another known person the link proceeds only if the listener
         * approves or SwitchPersonContext is set, and then only if selecting that patient
         * succeeds; otherwise it fails as not current.
         */
        private fun checkPatientAccess(context: Context, deepLink: DeepLink): WPAPIDeepLinkExecuteResult? {
            val deepLinkedPatientId = deepLink.wprId

            if (StringUtils.isNullOrEmpty(deepLinkedPatientId)) {
                return null
            }

            val deepLinkedPerson = SessionStore.getPersonByAccountId(deepLinkedPatientId)

            if (deepLinkedPerson == null) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotFound
            }

            if (deepLinkedPerson.accountId == SessionStore.getCurrentPerson().accountId) {
                return null
            }

            // A missing listener counts as a refusal, which leaves the SwitchPersonContext option
            // as the only way to switch.
            val shouldExecute = actionListener?.shouldExecuteDeepLink(deepLink, deepLinkedPerson) ?: false
            if (shouldExecute || deepLink.options2.contains(DeepLinkOption.SwitchPersonContext)) {
                if (MyChartRefComponentAPI.selectPatientByAccountId(context, deepLinkedPatientId)) {
                    return null
                }
                return WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotFound
            }

            return WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotCurrent
        }

        /**
         * The organization check runs first, so no patient switch is attempted for a link that
         * belongs to another organization.
         */
        private fun checkPreconditions(context: Context, deepLink: DeepLink): WPAPIDeepLinkExecuteResult? {
            if (handleMismatchedOrg(context, deepLink)) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedMismatchedOrganization
            }

            return checkPatientAccess(context, deepLink)
        }

        private fun isExternalDeepLink(deepLink: DeepLink): Boolean {
            val seemsExternal = deepLink.options2.contains(DeepLinkOption.ExternalDeepLink).trueOrNull() ?: return (DeepLinkHelper.resolveFeatureType(
                deepLink
            ) == BaseFeatureType.EXTERNAL_PAYMENT_WINDOW)
            return !seemsExternal
        }

        /**
         * Returns true when the link must stop here. Two cases stop it: a PreventH2GContext link
         * that carries a String remote org id (an alert is shown), and a link whose orgId is
         * non-empty and is not the current organization. An empty orgId is treated as the current
         * organization.
         */
        private fun handleMismatchedOrg(context: Context, deepLink: DeepLink): Boolean {
            if (deepLink.options2.contains(DeepLinkOption.PreventH2GContext) && deepLink.params[DeepLinkParam.RemoteOrgId] is String) {
                //Don't switch contexts... this link should die here with a warning to the user.
                AlertDialogHelper.showAlert(
                    context, context.getString(
                        R.string.wp_community_deeplink_error_message, SessionStore.getMyChartBrandName(),
                        deepLink.params[DeepLinkParam.RemoteOrgName]
                    )
                )
                return true
            }

            if (StringUtils.isNullOrEmpty(deepLink.orgId) || WebServer.isCurrentOrganization(deepLink.orgId)) {
                return false
            }

            // For a mismatched org, the link is parked in PendingDeepLink and its alert shown only when both the
            // option and an IDeepLinkAlertProvider param are present; the logged warning fires
            // when the option is set but the provider is missing.
            if (deepLink.options2.contains(DeepLinkOption.ShowAlertForMismatchedOrg)) {
                val alertProvider = deepLink.params[DeepLinkParam.AlertProvider]
                if (alertProvider is IDeepLinkAlertProvider) {
                    PendingDeepLink.getInstance().setDeepLink(deepLink)
                    alertProvider.showAlert(context, deepLink)
                } else {
                    Log.i(
                        "MyChart",
                        "Warning: you have specified an alert provider mismatched orgs in the deep link manager, but you have not elected to show that alert using the .showAlertForMismatchedOrg option"
                    )
                }
            }

            // On a mismatched org the push-notification loader's callback is cleared, so no
            // data-loader result is delivered for a link that was not run.
            val dataLoader = deepLink.params[DeepLinkParam.DataLoader]
            if (dataLoader is PushNotificationDeepLinkLoader) {
                dataLoader.callback = null
            }
            return true
        }

        /**
         * Returns true when an asynchronous load was started and the caller should report the link
         * as pending. It needs the RetrieveExtraDataFromServer option, an IDeepLinkLoader in the
         * DataLoader param and a non-null context. If any of these is missing it returns false and
         * execution continues synchronously.
         */
        private fun retrieveExtraDataIfNeeded(context: Context?, deepLink: DeepLink): Boolean {
            if (deepLink.options2.contains(DeepLinkOption.RetrieveExtraDataFromServer) && deepLink.params[DeepLinkParam.DataLoader] is IDeepLinkLoader) {
                val loader = deepLink.params[DeepLinkParam.DataLoader] as IDeepLinkLoader?
                if (loader != null && context != null) {
                    // On success the loader's resolved link re-enters the full pipeline through
                    // executeIDeepLink. The option is removed first so that re-run does not start
                    // another load. A false result or a null resolved link ends silently, and the
                    // re-run's result is discarded.
                    val loaderCallback = { retrieved: Boolean ->
                        if (retrieved) {
                            val callbackDeepLink = loader.resolve(deepLink)
                            callbackDeepLink?.options2?.remove(DeepLinkOption.RetrieveExtraDataFromServer)
                            callbackDeepLink?.let { executeIDeepLink(context, it) }
                        }
                    }
                    loader.loadAsync(deepLink, loaderCallback)
                    return true
                }
            }

            return false
        }

        /**
         * The order matters. A non-null result from getResult for the feature type returns before
         * any intent is used, a null intent fails, and the H2G check must pass before the payment
         * window or activity starts. The final return is always ExecuteSuccess, because any other
         * H2G result has already returned.
         */
        private fun startFeatureActivity(
            context: Context,
            featureType: BaseFeatureType, intent: Intent?
        ): WPAPIDeepLinkExecuteResult {
            val preIntentValidator: WPAPIDeepLinkExecuteResult? =
                WPAPIDeepLinkExecuteResult.getResult(featureType)
            if (preIntentValidator != null) {
                return preIntentValidator
            }

            if (intent == null) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
            }

            val postIntentValidator: WPAPIDeepLinkExecuteResult = validateH2GParameters(context, intent)
            if (postIntentValidator != WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
                return postIntentValidator
            }

            // Payment links open in a custom tab and skip modifyIntent and startActivity.
            if (featureType == BaseFeatureType.EXTERNAL_PAYMENT_WINDOW) {
                return openPaymentWindow(context, intent)
            }

            featureType.modifyIntent(intent, context)
            context.startActivity(intent)
            return postIntentValidator
        }

        /**
         * Uses the first eppurl query parameter whose lowercased value starts with http and skips
         * the others. Example: a value starting with HTTPS passes because the check runs on the
         * lowercased copy, while the URI is parsed from the original text. If no parameter fits,
         * or the intent has no parameter list, it returns ExecuteFailedUnknown.
         */
        private fun openPaymentWindow(context: Context, intent: Intent?): WPAPIDeepLinkExecuteResult {
            val queryParameters: ArrayList<Parameter>?
            if (intent == null) {
                queryParameters = null
            } else {
                queryParameters = intent.getParcelableArrayListExtra<Parameter>(
                    "queryparameters"
                )
            }
            if (queryParameters == null) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
            }
            for (parameter in queryParameters) {
                if ("eppurl".equals(parameter.getName(), ignoreCase = true)
                    && !StringUtils.isNullOrEmpty(parameter.getValue())
                ) {
                    val value = parameter.getValue().lowercase(Locale.US)
                    if (!value.startsWith("http")) {
                        continue
                    }

                    val builder = CustomTabsIntent.Builder()

                    //Set the color scheme
                    val pet = ContextProvider.getCurrentTheme()
                    // Without a current theme the tab keeps its default colors.
                    if (pet != null) {
                        val builder2 = CustomTabColorSchemeParams.Builder()
                        builder2.setToolbarColor(pet.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR))
                        val params = builder2.build()
                        builder.setDefaultColorSchemeParams(params)
                    }

                    builder.setUrlBarHidingEnabled(false)
                    builder.setInstantAppsEnabled(false)
                    builder.setShowTitle(true)
                    val chromeCustomTabsBuilder = builder.build()
                    // The external-browser flag and the suspended refresh are set before launch,
                    // so they are in effect while the tab is in front.
                    DeviceUtil.setExternalBrowserActive(true)

                    AppMaintenance.suspendRefresh()

                    val chromeCustomTabsUri = Uri.parse(parameter.getValue())
                    // setFlags replaces any existing flags, so NO_HISTORY has to be set before
                    // addFlags adds CLEAR_TOP.
                    chromeCustomTabsBuilder.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    chromeCustomTabsBuilder.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    //Hide the star and download buttons
                    chromeCustomTabsBuilder.intent.putExtra(
                        "org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON",
                        true
                    )
                    chromeCustomTabsBuilder.intent.putExtra(
                        "org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON",
                        true
                    )
                    //Attempt to open the custom tab if possible
                    chromeCustomTabsBuilder.launchUrl(context, chromeCustomTabsUri)
                    return WPAPIDeepLinkExecuteResult.ExecuteSuccess
                }
            }

            return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
        }

        /**
         * Adds feature-specific extras to an intent from SpringboardIntents. It always attaches
         * the link's query parameters under queryparameters, which validateH2GParameters and
         * openPaymentWindow read back later.
         */
        private fun applyDeepLinkExtras(
            oldDeepLink: DeepLink, intent: Intent,
            featureType: BaseFeatureType, queryParams: ArrayList<Parameter>
        ): Intent {
            // The URL is lowercased only for the community-manage check; GENERIC_MO_JUMP below
            // stores the URL with its original case.
            val deepLinkString = oldDeepLink.url.lowercase(Locale.US)
            if (deepLinkString.contains(DeepLinkFeatureIdentifier.COMMUNITY_MANAGE_LINKED.featureString)) {
                intent.putExtra("linkOrg", true)
                intent.putExtra(
                    "communityUpdateContextURL",
                    IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT.getValue()
                )
            }
            // Marking the intent H2G-supported lets medications links that carry
            // remote-organization parameters pass validateH2GParameters.
            if (featureType === BaseFeatureType.MEDICATIONS_LIST && SessionStore.isMoMedicationsEnabled()) {
                intent.putExtra("hasH2GSupported", true)
            }
            if (featureType === BaseFeatureType.GENERIC_MO_JUMP) {
                val key = "KEY_GENERIC_LINK"
                val link: String = oldDeepLink.url
                ComponentActivity.addToFragmentParameters(intent, key, link)
            }

            intent.putParcelableArrayListExtra("queryparameters", queryParams)

            return intent
        }

        /**
         * Only the NOT_AUTHENTICATED status defers here. Partially authenticated sessions pass and
         * are parked later in executeParsedDeepLink, after the precondition and data-loading
         * steps. The alert provider is stripped from the parked link, so a mismatched org on
         * replay does not call that provider.
         */
        private fun deferUntilLogin(deepLink: DeepLink): Boolean {
            if (WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.NOT_AUTHENTICATED) {
                deepLink.params.remove(DeepLinkParam.AlertProvider)
                pendingDeepLink = deepLink
                // With PreventSwitchOrgsOnLoginPage and a non-empty orgId, the org id is also
                // handed to PendingDeepLink.
                if (deepLink.options2.contains(DeepLinkOption.PreventSwitchOrgsOnLoginPage) && !StringUtils.isNullOrEmpty(deepLink.orgId
                    )
                ) {
                    PendingDeepLink.getInstance().setUrl(deepLink.orgId)
                }
                return true
            }

            return false
        }

        /**
         * Generic jumps are allowed only if homepage access is allowed, static menus are loaded,
         * the person has menu groups under their account id, and some menu item's launch URI
         * matches the link. Missing menus give MENUS_NOT_LOADED. An empty or absent group list, or
         * no match, gives UNKNOWN_ERROR.
         */
        private fun getHomepageAccess(iDeepLink: IWPDeepLink, wpPerson: IWPPerson): WPAccessResult {
            val deepLink = DeepLink.createFromWP(iDeepLink)
            val homepageAccess = WPAPIHomepage.accessResultForHomepage()

            if (homepageAccess != WPAccessResult.ACCESS_ALLOWED) {
                return homepageAccess
            }

            val staticMenus = HomePageComponentAPI.getStaticMenus()
            if (staticMenus == null || staticMenus.isEmpty()) {
                return WPAccessResult.MENUS_NOT_LOADED
            }

            val menuGroups = staticMenus[wpPerson.accountId]
            if (menuGroups == null || menuGroups.isEmpty()) {
                return WPAccessResult.UNKNOWN_ERROR
            }

            for (menuGroup in menuGroups) {
                for (menuItem in menuGroup.menuItems) {
                    val menuUrl = menuItem.launchUri
                    if (deepLink.urlMatches(menuUrl)) {
                        return WPAccessResult.ACCESS_ALLOWED
                    }
                }
            }

            return WPAccessResult.UNKNOWN_ERROR
        }

        /**
         * Says whether the person may open the link without launching anything. The checks run in
         * order and the first failure wins: empty URL, session not fully authenticated,
         * unsupported feature, account deactivation, generic jump, server support, security, then
         * feature enablement.
         */
        fun getAccessResult(
            deepLink: IWPDeepLink,
            wpPerson: IWPPerson
        ): WPAccessResult {
            if (StringUtils.isNullOrEmpty(deepLink.url)) {
                return WPAccessResult.UNKNOWN_ERROR
            }

            val authenticationStatus = WPAPIUserManager.getAuthenticationStatus()
            if (authenticationStatus!= WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
                return WPAccessResult.NOT_AUTHENTICATED
            }

            val featureType = DeepLinkHelper.resolveFeatureTypeForWPDeepLink(deepLink)

            if (featureType == BaseFeatureType.UNSUPPORTED) {
                return WPAccessResult.MISSING_SERVER_UPDATE
            }

            if (deepLink.apiActivity?.deepLinkUrl() == WPAPIActivityIdentifier.AccountDeactivation().deepLinkUrl()) {
                val component = ComponentAPIProvider.getInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
                if (component == null) {
                    return WPAccessResult.UNKNOWN_ERROR
                }

                // The component's result is mapped by enum constant name, so valueOf throws
                // IllegalArgumentException if that name has no WPAccessResult counterpart.
                return WPAccessResult.valueOf(component.getAccountDeactivationAccess().name)
            }

            // Generic jumps return the menu-based answer and skip the server, security and feature
            // checks below.
            if (featureType == BaseFeatureType.GENERIC_MO_JUMP) {
                return getHomepageAccess(deepLink, wpPerson)
            }

            if (!featureType.isServerSupported) {
                return WPAccessResult.MISSING_SERVER_UPDATE
            }

            if (!featureType.isSecurityEnabled(wpPerson)) {
                return WPAccessResult.MISSING_SECURITY
            }

            if (!featureType.isFeatureEnabled(wpPerson)) {
                return WPAccessResult.UNKNOWN_ERROR
            }

            return WPAccessResult.ACCESS_ALLOWED
        }

        /**
         * Checks whether a given user has permission to access a deep link.
         *
         * @param deepLinkUrl The deep link URL as a String
         * @param wpPerson The person we want to get access for
         * @return The access result
         */
        @JvmStatic
        fun getAccessResultForUrl(
            deepLinkUrl: String,
            wpPerson: IWPPerson
        ): WPAccessResult {
            return getAccessResult(DeepLink(deepLinkUrl), wpPerson)
        }

        /**
         * Get a full deep link URL from the passed in feature identifier.
         *
         * @param mainDomain The main domain, this prefix will be added by us to the Url
         * @param featureIdentifier This is the DeepLink Feature identifier
         * @param queryParameters A list of query params to add to deep link.
         * @return The fully qualified deep link
         */
        @JvmStatic
        fun buildDeepLinkUrl(mainDomain: String, featureIdentifier: DeepLinkFeatureIdentifier,
                             queryParameters: HashMap<String, String>?): String {
            return buildDeepLinkUrlWithFlag(
                mainDomain,
                featureIdentifier,
                queryParameters,
                true
            )
        }

        /**
         * With null query parameters, the domain and feature string are joined directly, with no
         * separator added and no DeepLink built. Otherwise each entry goes through
         * DeepLink.addQueryParam in the HashMap's iteration order, with the encoding flag passed
         * through.
         */
        fun buildDeepLinkUrlWithFlag(
            mainDomain: String,
            featureIdentifier: DeepLinkFeatureIdentifier,
            queryParameters: HashMap<String, String>?,
            encodeStaticHostNames: Boolean
        ): String {
            if (queryParameters == null) {
                return mainDomain + featureIdentifier.featureString
            }
            val deepLink = DeepLink(mainDomain + featureIdentifier.featureString)
            for (queryParam in queryParameters.entries) {
                deepLink.addQueryParam(queryParam.key, queryParam.value, encodeStaticHostNames)
            }
            return deepLink.url
        }

        /**
         * Splits an already-built link back into URL, params and options, so it is rebuilt and run
         * through executeParsedDeepLink.
         */
        fun executeIDeepLink(context: Context, iDeepLink: IDeepLink): WPAPIDeepLinkExecuteResult {
            return executeDeepLinkUrlWithParamsAndOptions(
                context,
                iDeepLink.url,
                iDeepLink.params,
                iDeepLink.options2
            )
        }

        /**
         * Executes a deep link programmatically and moves us to the proper feature, based on a pre-validated WPAPIDeepLink object.
         *
         * @param context An activity context
         * @param iWPDeepLink A deep link to execute, optionally pass extra extras
         */
        @JvmStatic
        fun executeDeepLink(
            context: Context,
            iWPDeepLink: IWPDeepLink
        ): WPAPIDeepLinkExecuteResult {
            // Only the URL and options survive conversion from a non-IDeepLink. Each option is
            // mapped by name, so valueOf throws IllegalArgumentException for a name with no
            // DeepLinkOption constant.
            if (iWPDeepLink is IDeepLink) {
                return executeIDeepLink(context, iWPDeepLink)
            }

            //if the IWPDeepLink isnt an IDeepLink, then reconstruct the deeplink from data
            val iWPDeepLinkOptions = iWPDeepLink.options ?: emptySet()

            val iDeepLinkOptions: MutableSet<DeepLinkOption> = HashSet<DeepLinkOption>()
            for (iWPDeepLinkOption in iWPDeepLinkOptions) {
                iDeepLinkOptions.add(DeepLinkOption.valueOf(iWPDeepLinkOption.name))
            }

            return executeDeepLinkUrlWithOptions(context, iWPDeepLink.url, iDeepLinkOptions)
        }

        /**
         * Executes a deep link programmatically and moves us to the proper feature.
         *
         * @param context An activity context
         * @param deepLink A parsed deep link
         */
        @JvmStatic
        fun executeParsedDeepLink(context: Context, deepLink: DeepLink?): WPAPIDeepLinkExecuteResult {
            // Each failure below returns a distinct result code. The Pending results mean the link
            // is parked or loading, not dropped.
            if (deepLink == null || deepLink.isDeepLinkValid == false) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl
            }

            if (isExternalDeepLink(deepLink) == true) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedExternalLinkUnsupported
            }

            val featureType: BaseFeatureType = deepLink.featureType

            if (featureType == BaseFeatureType.LOGOUT) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedLogout
            }

            // Deferral comes before the org and patient checks, so those checks run only when the
            // parked link is executed again.
            if (deferUntilLogin(deepLink)) {
                return WPAPIDeepLinkExecuteResult.ExecutePendingLogin
            }

            val preconditionResult = checkPreconditions(context, deepLink)
            if (preconditionResult != null) {
                return preconditionResult
            }

            if (retrieveExtraDataIfNeeded(context, deepLink)) {
                return WPAPIDeepLinkExecuteResult.ExecutePendingRetrievingData
            }

            // Covers sessions that are neither NOT_AUTHENTICATED nor fully authenticated. The link
            // is parked after the preconditions have already run, and they run again on replay.
            if (WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
                pendingDeepLink = deepLink
                return WPAPIDeepLinkExecuteResult.ExecutePendingLogin
            }

            // Cleared before dispatch so that a link which reaches launch is not replayed later.
            pendingDeepLink = null

            // If the listener returns true it owns the navigation and no intent is built.
            val result = actionListener?.onDeepLinkInvoked(deepLink, deepLink.buildQueryMap()) ?: false
            if (result) {
                return WPAPIDeepLinkExecuteResult.ExecuteSuccess
            }
            // A null intent from getIntentForDeepLink becomes ExecuteFailedUnknown in
            // startFeatureActivity, unless getResult has already returned a result for the feature
            // type.
            val resolvedFeatureType = DeepLinkHelper.resolveFeatureType(deepLink)
            val intent = getIntentForDeepLink(context, resolvedFeatureType, deepLink)

            return startFeatureActivity(context, resolvedFeatureType, intent)
        }

        /**
         * Executes a deep link programmatically and moves us to the proper feature.
         *
         * @param context An activity context
         * @param deepLinkUrl A deep link url with extras as a query param
         */
        @JvmStatic
        fun executeDeepLinkUrl(context: Context, deepLinkUrl: String?): WPAPIDeepLinkExecuteResult {
            // Passes an empty EnumMap and HashSet rather than null.
            return executeDeepLinkUrlWithParamsAndOptions(
                context, deepLinkUrl, EnumMap<DeepLinkParam, Any?>(
                    DeepLinkParam::class.java
                ), HashSet()
            )
        }

        /**
         * Executes a deep link programmatically and moves us to the proper feature.
         *
         * @param context An activity context
         * @param deepLinkUrl A deep link url
         * @param params A list of extras to shuttle to the deep linked activity
         */
        @JvmStatic
        fun executeDeepLinkUrlWithParams(
            context: Context,
            deepLinkUrl: String?,
            params: Map<DeepLinkParam, Any?>?
        ): WPAPIDeepLinkExecuteResult {
            return executeDeepLinkUrlWithParamsAndOptions(context, deepLinkUrl, params, HashSet())
        }

        /**
         * Executes a deep link programmatically and moves us to the proper feature.
         *
         * @param context An activity context
         * @param deepLinkUrl A deep link url
         * @param params A list of extras to shuttle to the deep linked activity
         * @param options A list of options you can add to the deep link
         */
        @JvmStatic
        fun executeDeepLinkUrlWithParamsAndOptions(
            context: Context,
            deepLinkUrl: String?,
            params: Map<DeepLinkParam, Any?>?,
            options: Set<DeepLinkOption>?
        ): WPAPIDeepLinkExecuteResult {
            // Params and options are copied into new mutable collections, so later removals on the
            // link (the alert provider, the data-retrieval option) do not change the caller's map
            // or set. Null inputs are passed on as null.
            val deepLink: DeepLink? = DeepLink.createFromParts(deepLinkUrl, params?.toMutableMap(), options?.toMutableSet())
            return executeParsedDeepLink(context, deepLink)
        }

        /**
         * Executes a deep link programmatically and moves us to the proper feature.
         *
         * @param context An activity context
         * @param deepLinkUrl A deep link url
         * @param options A list of options you can add to the deep link
         */
        @JvmStatic
        fun executeDeepLinkUrlWithOptions(
            context: Context,
            deepLinkUrl: String?,
            options: Set<DeepLinkOption>?
        ): WPAPIDeepLinkExecuteResult {
            return executeDeepLinkUrlWithParamsAndOptions(
                context, deepLinkUrl, EnumMap<DeepLinkParam, Any?>(
                    DeepLinkParam::class.java
                ), options
            )
        }

        /**
         * Create an intent that will launch a deep link
         *
         * @param context An activity context
         * @param featureType The type of the feature type
         * @param deepLink The deep link
         */
        @JvmStatic
        fun getIntentForDeepLink(context: Context?, featureType: BaseFeatureType?, deepLink: DeepLink): Intent? {
            // Returns null when no feature type is given or when SpringboardIntents cannot build
            // an intent.
            if (featureType == null) {
                return null
            }
            val intent = SpringboardIntents.createIntent(context, featureType, deepLink.url)
            return if (intent != null) applyDeepLinkExtras(
                deepLink, intent, featureType,
                deepLink.parameterList
            ) else null
        }

        /**
         * False when nothing is parked or when the parked link is not valid.
         */
        @JvmStatic
        fun hasPendingDeepLink() = pendingDeepLink?.isDeepLinkValid ?: false

        @JvmStatic
        fun isValidDeepLinkUrl(deepLinkUrl: String?): Boolean {
            val deepLink = DeepLink(deepLinkUrl)
            return deepLink.isDeepLinkValid
        }

        @JvmStatic
        fun getCurrentDeepLinkParams(): Map<String, String?> {
            // No pending link, or one with an empty URL, yields an empty map rather than null.
            val deepLink = pendingDeepLink ?: return HashMap()
            return if (StringUtils.isNullOrEmpty(deepLink.url)) HashMap() else getDeepLinkParams(
                deepLink.url
            )
        }

        @JvmStatic
        fun getDeepLinkParams(deepLinkUrl: String): Map<String, String?> {
            return DeepLinkHelper.getParamsMap(deepLinkUrl)
        }

        @JvmStatic
        fun getIntentForUrl(deepLinkUrl: String?, context: Context?): Intent? {
            // Returns null if either argument is null. The intent comes from DeepLinkHelper, and
            // this path does not call applyDeepLinkExtras.
            if (deepLinkUrl != null && context != null) {
                return DeepLinkHelper.createIntent(DeepLink(deepLinkUrl), context)
            }

            return null
        }

        /**
         * Executes a cached deep link programmatically with the data loaded from the caller and moves us to the proper feature.
         *
         * @param context An activity context
         * @param callback Data loader callback for the deep link
         *
         * @return the result of the execution of the deep link
         */
        @JvmStatic
        fun deliverWPDataLoaderResult(
            context: Context,
            callback: PushNotificationDeepLinkLoader.DeepLinkCallback?
        ): WPAPIDeepLinkExecuteResult {
            // Fails as a bad URL when nothing valid is parked.
            if (!hasPendingDeepLink()) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl
            }

            // pass the callback to the loader in the deep link, if available and a loader is present
            if (callback != null && pendingDeepLink?.params?.get(DeepLinkParam.DataLoader) != null
                && pendingDeepLink?.params?.get(DeepLinkParam.DataLoader) is PushNotificationDeepLinkLoader
            ) {
                (pendingDeepLink?.params?.get(DeepLinkParam.DataLoader) as PushNotificationDeepLinkLoader?)?.callback = callback
            }

            // Re-runs the parked link through the full pipeline. It can be parked again, for
            // example if the session is still not fully authenticated, and pendingDeepLink is
            // cleared only once dispatch is reached.
            return executeParsedDeepLink(context, pendingDeepLink)
        }
    }
}
