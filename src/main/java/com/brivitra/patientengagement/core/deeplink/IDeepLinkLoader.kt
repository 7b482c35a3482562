package com.brivitra.patientengagement.core.deeplink

import java.io.Serializable

/**
 * Defines how deep link loads a deep link which has [DeepLinkOption.RetrieveExtraDataFromServer] in it.
 */
internal interface IDeepLinkLoader : Serializable {
    /**
     * Load deep link data from server asynchronously.
     * The outcome is reported to [callback] as a boolean.
     */
    fun loadAsync(deepLink: IDeepLink, callback: (Boolean) -> Unit)

    /**
     * Lookup deep link data synchronously.
     * The deep link data is used in deep link resolver to determine next action.
     */
    fun resolve(deepLink: IDeepLink): IDeepLink?
}
