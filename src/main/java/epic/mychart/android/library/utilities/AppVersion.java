package epic.mychart.android.library.utilities;

/**
 * Utility class to output the current app version.
 */
public final class AppVersion {

    /**
     * Return the current version of the app.
     * @return the current version of the app.
     */
    public static String getVersion(){
        // Fixed at build time; it does not read the installed package's version.
        return ("10.1.5");
    }
}
