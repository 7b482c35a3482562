package epic.mychart.android.library.deeplink

import com.brivitra.patientengagement.core.utilities.StringUtils
import android.os.Handler
import android.os.Looper
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import epic.mychart.android.library.general.AuthenticateResponse
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.pushnotifications.PushNotificationDetails
import epic.mychart.android.library.pushnotifications.PushNotificationResponse
import epic.mychart.android.library.pushnotifications.PushNotificationServiceProvider
import epic.mychart.android.library.utilities.SessionStore
import epic.mychart.android.library.utilities.StringUtil
import java.io.Serializable

/**
 * Loads a push notification deep link
 */
class PushNotificationDeepLinkLoader(private val pushNotificationId: String, private val request: DeepLinkRequest?, var callback: DeepLinkCallback?) : IDeepLinkLoader, Serializable {

    interface DeepLinkCallback : Serializable {
        fun onDeepLinkResolved(response: PushNotificationDetails?, deepLink: IDeepLink)
    }

    private var response: PushNotificationDetails? = null

    /**
     * Represents whether the required feature for getting deep link data is enabled for the DeepLink
     */
    private val isPushNotificationDeepLinkEnabled: Boolean by lazy {
        SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.PushNotificationDeepLink)
    }

    class DeepLinkRequest(val deepLinkUrl: String, val focusWPR: String, val isForceReload: Boolean) : Serializable

    override fun loadAsync(deepLink: IDeepLink, callBack: (Boolean) -> Unit) {
        // Server-side details are fetched only with a non-empty id and the feature enabled;
        // otherwise the link resolves with no details and loading reports false.
        if (!StringUtils.isNullOrEmpty(pushNotificationId) && isPushNotificationDeepLinkEnabled) {
            // Get the push notification details
            DeepLinkLoaderCompanion.loadDeepLink(
                    pushNotificationId, request, { pushNotificationResponse ->
                response = pushNotificationResponse?.pushNotification

                // With a callback present, the resolved link goes to it and callBack is not
                // invoked; without one, callBack(true) lets the caller resolve the link.
                callback?.let { callback ->
                    val resolvedDeepLink = DeepLink.create(resolve(deepLink))
                    callback.onDeepLinkResolved(response, resolvedDeepLink)

                    // Cleared after one use so a later load cannot send the resolution twice.
                    this@PushNotificationDeepLinkLoader.callback = null // Ensuring that the callback isn't called again
                } ?: run {
                    callBack.invoke(true)
                }
            }, { _ ->
                // Call the callback with null push notification details
                callback?.onDeepLinkResolved(null, deepLink)
                // On failure the callback receives the unresolved link, but it is not cleared
                // here.
                callBack.invoke(false)
            })
        } else {
            callback?.let { callback ->
                callback.onDeepLinkResolved(null, deepLink)
                this.callback = null  // Ensuring that the callback isn't called again
            }
            callBack.invoke(false)
        }
    }

    /**
     * Without a response or its deep-link URL, the link's URL becomes an empty string.
     */
    override fun resolve(deepLink: IDeepLink): IDeepLink {
        // Update deep link URL
        val link = response?.let {
            if (!StringUtils.isNullOrEmpty(it.deepLinkUrl)) {
                deepLink.withUrl(it.deepLinkUrl)
            } else {
                deepLink.withUrl("")
            }
        } ?: deepLink.withUrl("")
        // If there is a focus WPR ID from the notification, use that
        response?.let {
            if (!StringUtils.isNullOrEmpty(it.focusWpr)) {
                // The focus WPR is written to the params of the incoming link, not to the link
                // returned by withUrl.
                deepLink.params[DeepLinkParam.WprId] = response!!.focusWpr
            }
        }

        // Request extra data from the server and remove the data loader
        link.options2.add(DeepLinkOption.RetrieveExtraDataFromServer)
        link.params.remove(DeepLinkParam.DataLoader)
        return link
    }

    /**
     * Loads the push notification data for a DeepLink
     */
    companion object DeepLinkLoaderCompanion {

        /**
         * Attempts to load a deep link with the given information
         *
         * @param pushNotificationId The internal push notification id to be used if trying to load data from the server
         * @param request The deep link information passed from the push notification. If it has a deep link URL,
         * the response is built from it instead of being loaded from the server.
         * @param onSuccess What should happen on successful load
         * @param onFailure Callback for if the load was a failure
         */
        fun loadDeepLink(pushNotificationId: String?, request: DeepLinkRequest?, onSuccess: (PushNotificationResponse?) -> Unit, onFailure: (WebServiceFailedException) -> Unit) {
            // A request carrying a URL skips the server and builds details locally after a 100 ms
            // delay on the main thread.
            if (request != null && !StringUtils.isNullOrEmpty(request.deepLinkUrl)) {
                // Wait for a moment before building the response from the request
                Handler(Looper.getMainLooper()).postDelayed({
                    // A forced reload is reported as an unknown web error, so the caller takes its
                    // failure path.
                    if (request.isForceReload) {
                        onFailure.invoke(WebServiceFailedException(WebServiceExceptionType.WebUnknownError))
                    } else {
                        val d = PushNotificationDetails()
                        d.pushNotificationId = pushNotificationId
                        d.deepLinkUrl = request.deepLinkUrl
                        // If the request doesn't have a focus WPR, use the current user's account ID
                        if (StringUtils.isNullOrEmpty(request.focusWPR)) {
                            // An empty focus WPR falls back to the signed-in user's account id.
                            d.focusWpr = SessionStore.getUser().accountId
                        } else {
                            d.focusWpr = request.focusWPR
                        }

                        onSuccess.invoke(PushNotificationResponse(d))
                    }
                }, 100)
            } else {
                // Use the push notification service provider to get the data from the server
                PushNotificationServiceProvider.getService()
                        .getDetails(SessionStore.getUserContext(), pushNotificationId)
                        .setCompleteListener { pushNotificationResponse ->
                            onSuccess.invoke(pushNotificationResponse)
                        }
                        .setErrorListener { error ->
                            onFailure.invoke(error)
                        }.run()
            }
        }
    }
}
