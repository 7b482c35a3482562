package epic.mychart.android.library.springboard;

import java.io.Serializable;

/**
 * A feature that the organization adds to the app: a name, and the link that opens it.
 */
public class CustomFeature implements Serializable {
    /**
     * Where the feature opens.
     */
    public enum WPFeatureType {
        /**
         * For a type that is neither APP nor WEB.
         */
        UNKNOWN,
        /**
         * In another app.
         */
        APP,
        /**
         * In a web page inside the app.
         */
        WEB
    }

    private final String name;
    private final String linkKey;
    private final String url;
    private final WPFeatureType type;

    /**
     * Nothing is checked here, so any field may be null.
     */
    public CustomFeature(String name, String linkKey, String url, WPFeatureType type) {
        this.name = name;
        this.linkKey = linkKey;
        this.url = url;
        this.type = type;
    }

    /**
     * The feature that an extension of the organization gives, linked by the extension's name.
     *
     * @param opensApp true if it opens in another app, false for a web page inside the app
     */
    public static CustomFeature fromExtensionName(String extensionName, boolean opensApp) {
        // The extension's name serves as both the name and the link key. The url stays null.
        return new CustomFeature(extensionName, extensionName, null, opensApp ? WPFeatureType.APP : WPFeatureType.WEB);
    }

    public String getName() {
        return name;
    }

    /**
     * The key that links to the feature, for example from an upcoming appointment.
     */
    public String getLinkKey() {
        return linkKey;
    }

    public String getUrl() {
        return url;
    }

    public WPFeatureType getType() {
        return type;
    }
}
