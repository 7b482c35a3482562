package epic.mychart.android.library.api.general

/**
 * Whether a person may use a feature and, if not, why. It holds every name of
 * [com.brivitra.patientengagement.core.component.ComponentAccessResult].
 */
enum class WPAccessResult {
    /**
     * WPAPIHomepage converts with valueOf by name, so each name must match
     * ComponentAccessResult's.
     */
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SECURITY,
    MISSING_SERVER_UPDATE,
    MENUS_NOT_LOADED,
    UNKNOWN_ERROR
}
