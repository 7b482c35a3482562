package epic.mychart.android.library.api.general

/**
 * Defines which options apply to a deep link
 */
enum class WPAPIDeepLinkOption {
    /**
     * This option asks that the deep link switch the active person context.
     */
    SwitchPersonContext
}
