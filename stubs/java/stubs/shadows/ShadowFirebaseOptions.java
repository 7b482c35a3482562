/*
 * Stands in for what the app's Gradle build adds for Firebase and this Maven build does not: the
 * project's values, which google-services.json turns into resources, and the Firebase libraries'
 * component registrars, which their manifests add. Asked for the options in the resources, it gives
 * this app's project, named after its package, and lists the messaging and installations libraries'
 * registrars where Firebase looks for them, so that FirebaseApp.initializeApp builds their parts.
 */
package stubs.shadows;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.messaging.FirebaseMessagingRegistrar;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(FirebaseOptions.class)
public class ShadowFirebaseOptions {
    /**
     * Unlike Firebase, this never returns null and ignores resources, and each call also registers
     * the discovery service.
     */
    @Implementation
    protected static FirebaseOptions fromResource(Context context) {
        ServiceInfo discovery = new ServiceInfo();
        discovery.packageName = context.getPackageName();
        discovery.name = ComponentDiscoveryService.class.getName();
        discovery.metaData = new Bundle();
        for (Class<?> registrar : List.of(FirebaseMessagingRegistrar.class, FirebaseInstallationsRegistrar.class)) {
            discovery.metaData.putString("com.google.firebase.components:" + registrar.getName(), ComponentRegistrar.class.getName());
        }
        shadowOf(context.getPackageManager()).addOrUpdateService(discovery);
        String project = context.getPackageName().replace('.', '-');
        return new FirebaseOptions.Builder().setProjectId(project).setApplicationId("1:0:android:" + project).setApiKey(project).build();
    }
}
