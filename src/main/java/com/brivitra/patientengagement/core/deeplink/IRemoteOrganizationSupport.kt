package com.brivitra.patientengagement.core.deeplink

interface IRemoteOrganizationSupport {
    /**
     * begin is a compile-time constant, so its value is inlined into calling code, and changing it
     * takes effect only when those callers are recompiled.
     */
    companion object {
        /**
         * If this flag is true, user can start H2G calls to get patient context and organization info from deep link,
         * while user is at org search or login page.
         * In remote org support, we need get raw link to retrieve the org info.
         */
        const val begin = true
    }
}
