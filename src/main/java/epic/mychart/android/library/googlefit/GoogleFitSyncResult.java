package epic.mychart.android.library.googlefit;

/**
 * How an upload of readings to the portal ended.
 */
public enum GoogleFitSyncResult {
    SUCCESS,
    /**
     * The portal no longer knows this device's link, because it was connected elsewhere.
     */
    DISCONNECTED,
    /**
     * TIMEOUT means a socket timed out. FAILED covers every other error and a Wi-Fi-only sync that
     * was skipped.
     */
    TIMEOUT,
    FAILED
}
