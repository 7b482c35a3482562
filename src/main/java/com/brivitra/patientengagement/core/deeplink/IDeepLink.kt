package com.brivitra.patientengagement.core.deeplink

import com.brivitra.patientengagement.core.model.PEOrganizationInfo

import java.io.Serializable

/**
 * This should be used as a model class for the app to navigate in-app with
 * deep link parameters.
 */
interface IDeepLink : Serializable {
    /**
     * The parameters from the deep link.
     */
    val params: MutableMap<DeepLinkParam, Any?>

    /**
     * The options from the deep link.
     */
    val options2: MutableSet<DeepLinkOption>

    /**
     * Apply the organization detail to this model.
     */
    fun applyOrganization(organizationInfo: PEOrganizationInfo)

    /**
     * Create a copied object with a new url.
     */
    fun withUrl(url: String): IDeepLink

    /**
     * Original deep link url if it's loaded from server.
     */
    val url: String?
}
