package com.brivitra.patientengagement.core.deeplink

import android.content.Context

import java.io.Serializable

/**
 * Interface to let the caller handle any alerts related to a deep link
 * that contains a [DeepLinkOption].
 */
interface IDeepLinkAlertProvider : Serializable {
    /**
     * Show an alert to the user if the deep link has one or more options
     * that requires the user's attention.
     */
    fun showAlert(context: Context, deepLink: IDeepLink)
}
