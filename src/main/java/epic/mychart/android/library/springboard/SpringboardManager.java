package epic.mychart.android.library.springboard;

import java.util.ArrayList;
import java.util.List;

/**
 * The features of the home screen's menu, once the server has listed them for the session.
 */
public final class SpringboardManager {
    /**
     * Null means not yet loaded; an empty list means loaded with no features.
     */
    private static List<CustomFeature> features;

    private SpringboardManager() {
    }

    public static synchronized void setFeatures(List<CustomFeature> loaded) {
        // The list is copied so later changes to the caller's list don't reach the menu; a null
        // list throws here.
        features = new ArrayList<>(loaded);
    }

    /**
     * The menu's features, or null before they are loaded.
     */
    public static synchronized List<CustomFeature> getFeatures() {
        // Each caller gets its own copy and can't change the stored menu.
        return features == null ? null : new ArrayList<>(features);
    }

    public static synchronized boolean isLoaded() {
        return features != null;
    }

    /**
     * Forgets the menu, as a new session starts.
     */
    public static synchronized void reset() {
        features = null;
    }
}
