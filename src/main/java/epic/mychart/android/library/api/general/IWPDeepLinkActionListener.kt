package epic.mychart.android.library.api.general

import epic.mychart.android.library.api.shared.IWPPerson

/**
 * Lets the host app take part in executing deep links.
 */
interface IWPDeepLinkActionListener {
    /**
     * Whether a link for a person other than the one in context may switch to that person.
     */
    fun shouldExecuteDeepLink(deepLink: IWPDeepLink, person: IWPPerson): Boolean

    /**
     * Called just before a link opens its feature, with the link's query parameters.
     *
     * @return true if the listener has handled the link itself, so no screen is opened
     */
    fun onDeepLinkInvoked(deepLink: IWPDeepLink, queryParams: Map<String, String>): Boolean
}
