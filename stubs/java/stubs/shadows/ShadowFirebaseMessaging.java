/*
 * Stands in for Firebase Cloud Messaging's token, which comes from Google Play services and these
 * machines lack. FirebaseMessaging is built by its registrar as usual but starts none of its talk
 * with Play services; asked for the token, it gives this install's: made once from a random id and
 * kept in the app's preferences, as Firebase keeps its installation id, so it stays the same until
 * the app's data is cleared.
 */
package stubs.shadows;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.datatransport.TransportFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;
import java.util.concurrent.Executor;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    /**
     * The empty body leaves every field of the real object unset, so only methods shadowed here
     * can be relied on.
     */
    @Implementation
    protected void __constructor__(FirebaseApp app, FirebaseInstanceIdInternal iid, FirebaseInstallationsApi installations,
                                   TransportFactory transport, Subscriber subscriber,
                                   @ClassName("com.google.firebase.messaging.Metadata") Object metadata,
                                   @ClassName("com.google.firebase.messaging.GmsRpc") Object rpc, Executor tasks, Executor init) {
    }

    @Implementation
    protected Task<String> getToken() {
        Context install = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = install.getSharedPreferences("stubs.firebase", Context.MODE_PRIVATE);
        if (!prefs.contains("token")) {
            prefs.edit().putString("token", UUID.randomUUID() + ":" + install.getPackageName()).apply();
        }
        return Tasks.forResult(prefs.getString("token", null));
    }
}
