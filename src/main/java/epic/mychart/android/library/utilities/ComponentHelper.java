package epic.mychart.android.library.utilities;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * The outside services that the app's parts share.
 */
public final class ComponentHelper {
    private ComponentHelper() {
    }

    /**
     * The app's Firebase app, set up on first use; null when the app is built without Firebase
     * settings.
     */
    public static FirebaseApp getFirebaseApp(Context context) {
        // The default app is set up only once, so an existing one is reused rather than
        // initialized again.
        if (!FirebaseApp.getApps(context).isEmpty()) {
            return FirebaseApp.getInstance();
        }
        return FirebaseApp.initializeApp(context);
    }
}
