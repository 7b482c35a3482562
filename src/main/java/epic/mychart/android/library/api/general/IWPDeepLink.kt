package epic.mychart.android.library.api.general

import java.io.Serializable

/**
 * An object with data that determines which deep link data to fetch and use
 */
interface IWPDeepLink : Serializable {
    /**
     * Each property may be null, so callers must handle a deep link that lacks an activity,
     * options or url.
     */
    val apiActivity: WPAPIActivityIdentifier?

    val options: Set<WPAPIDeepLinkOption>?

    val url: String?
}
