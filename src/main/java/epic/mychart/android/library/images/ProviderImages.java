package epic.mychart.android.library.images;

import epic.mychart.android.library.utilities.SessionStore;

/**
 * Whether providers are shown with their photos.
 */
public final class ProviderImages {
    /**
     * Static methods only; never made.
     */
    private ProviderImages() {
    }

    /**
     * True when the server of the session gives provider photos.
     */
    public static boolean isEnabled() {
        // Read from the session on each call, not kept.
        return SessionStore.supportsProviderPhotos();
    }
}
