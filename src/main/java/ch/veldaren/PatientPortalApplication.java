package ch.veldaren;

import android.app.Application;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.infectioncontrol.InfectionControlComponentAPI;

/**
 * The app: when it starts, it registers each component's API in the {@link ComponentAPIProvider},
 * where the components find each other.
 */
public class PatientPortalApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerComponentAPIs(ComponentAPIProvider.getInstance());
    }

    private void registerComponentAPIs(ComponentAPIProvider provider) {
        provider.registerComponentAPI(ComponentAPIKey.InfectionControl, new InfectionControlComponentAPI());
    }
}
