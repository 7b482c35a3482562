package epic.mychart.android.library.api.general

/**
 * A listener that executes when fetching more details about a push notification
 */
interface IWPGetPushNotificationDetailsListener {
    /**
     * Fires when push notification details are retrieved
     */
    fun onGetPushNotificationDetails(params: MutableMap<String, String?>?)

    /**
     * Fires when push notification details fail to be retrieved
     */
    fun onFailToGetPushNotificationDetails()
}
