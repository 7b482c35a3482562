package com.brivitra.patientengagement.core.deeplink

/**
 * What a deep link carries beside its URL.
 */
enum class DeepLinkParam {
    /** The [DeepLinkContext] the link was opened in. */
    Context,
    /** The [IDeepLinkLoader] that fetches what the link needs. */
    DataLoader,
    /** The [IDeepLinkAlertProvider] that warns of a wrong organization. */
    AlertProvider,
    /** The organization the link is for. */
    OrgId,
    /** The patient the link is for. */
    WprId,
    /**
     * These three entries describe an organization by ID, name and image URL.
     */
    RemoteOrgId,
    RemoteOrgName,
    RemoteOrgImageUrl
}
