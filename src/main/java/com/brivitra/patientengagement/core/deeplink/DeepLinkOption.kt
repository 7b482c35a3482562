package com.brivitra.patientengagement.core.deeplink

/**
 * This enum defines what special handling a deep link should require.
 */
enum class DeepLinkOption {
    /**
     * This tells the deep link resolution should check if the name in the
     * link matches with the current patient context. If not, then the link will
     * be handled as a H2G or external link. This could lead the user to switch
     * the person context.
     */
    SwitchPersonContext,

    /**
     * This option tells the app it should make an async H2G call for extra information,
     * such as a full org name.
     */
    RetrieveExtraDataFromServer,

    /**
     * This tells the deep link resolution should skip orgId checking and org switching.
     * If the org and org id do not match up to what the app has stored, the normal
     * not-found H2G response could occur.
     */
    PreventSwitchOrgsOnLoginPage,

    /**
     * This prompts the app to show an alert if the link being handled is for an organization
     * that the app was already not connected to.
     */
    ShowAlertForMismatchedOrg,

    /**
     * This tells deep link resolution that the link resolved from should should always be
     * externalized and shouldn't try to resolve as a H2G link, and vice versa
     */
    PreventH2GContext,

    /**
     * This tells deep link resolution that, if the link can't be resolved as an Epic link,
     * the device should simply try to open it as an external link.
     */
    ExternalDeepLink
}
