/*
 * Names each outcome of running a deep link. getResult checks a feature type against ordered
 * conditions and returns the first failure found, or null when every check passes; getErrorMessage
 * maps a result to a localized string, which is empty for results without a message.
 */
package epic.mychart.android.library.api.general

import android.content.Context

import epic.mychart.android.library.R
import epic.mychart.android.library.springboard.BaseFeatureType

/**
 * An enumeration of the possible results of executing a deep link.
 */
enum class WPAPIDeepLinkExecuteResult {
    ExecuteSuccess,
    ExecuteFailedUnknown,
    ExecuteFailedUnsupported,
    ExecuteFailedNoSecurity,
    ExecuteFailedBadUrl,
    ExecuteFailedPatientNotCurrent,
    ExecuteFailedPatientNotFound,
    ExecuteFailedMismatchedOrganization,
    ExecuteFailedUnableToExecute,
    ExecuteFailedH2GUnsupported,
    ExecuteFailedLogout,
    ExecutePendingLogin,
    ExecutePendingRetrievingData,
    ExecuteFailedExternalLinkUnsupported;

    fun getErrorMessage(context: Context): String {
        var errorMessage = ""

        when (this) {
            // These results keep the empty message, as does every result that reaches the else
            // branch, such as ExecuteSuccess or ExecuteFailedBadUrl.
            ExecutePendingLogin, ExecutePendingRetrievingData, ExecuteFailedLogout, ExecuteFailedH2GUnsupported -> {

            }
            ExecuteFailedNoSecurity -> errorMessage = context.getString(R.string.wp_deeplink_nosecurity)
            ExecuteFailedUnknown, ExecuteFailedUnsupported, ExecuteFailedUnableToExecute -> errorMessage =
                context.getString(R.string.wp_deeplink_notsupported)
            else -> {}
        }
        return errorMessage
    }

    companion object {
        /**
         * Gets the [WPAPIDeepLinkExecuteResult] based on the [BaseFeatureType] to compare against
         */
        @JvmStatic
        fun getResult(featureType: BaseFeatureType?): WPAPIDeepLinkExecuteResult? {
            // Checks run in order and the first match wins: a null type gives
            // ExecuteFailedUnknown, and a type with security disabled and no server support gives
            // ExecuteFailedNoSecurity, not ExecuteFailedUnsupported.
            if (featureType == null) {
                return ExecuteFailedUnknown
            } else if (featureType === BaseFeatureType.UNSUPPORTED) {
                return ExecuteFailedUnsupported
            } else if (featureType === BaseFeatureType.LOGOUT) {
                return ExecuteFailedLogout
            } else if (!featureType.isSecurityEnabled()) {
                return ExecuteFailedNoSecurity
            } else if (!featureType.isServerSupported()) {
                return ExecuteFailedUnsupported
            } else if (!featureType.isFeatureEnabled()) {
                return ExecuteFailedUnsupported
            }

            // Null means no check failed; it is not ExecuteSuccess.
            return null
        }
    }
}
