/*
 * Runs once when the app process starts. It calls super.onCreate first, then initializes the
 * MyChartManager, then fills the single ComponentAPIProvider instance with one API object per
 * component key, so components look each other up by key rather than by class. Registration
 * finishes before any screen runs, so lookups made from screens, such as the authentication
 * component's search for its host under MyChartRef, find these entries.
 */
package ch.veldaren;

import android.app.Application;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.careteam.CareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.infectioncontrol.InfectionControlComponentAPI;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.messages.MessagingComponentAPI;
import epic.mychart.android.library.deeplink.DeepLinkComponent;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;

/**
 * The app: when it starts, it sets up the {@link MyChartManager} and registers each component's API
 * in the {@link ComponentAPIProvider}, where the components find each other.
 */
public class PatientPortalApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before registration because the components read the manager:
        // AuthenticationComponentAPI.getClassForLogin calls MyChartManager.getMyChartManager()
        // every time it is asked.
        MyChartManager.initialize(this);
        registerComponentAPIs(ComponentAPIProvider.getInstance());
    }

    private void registerComponentAPIs(ComponentAPIProvider provider) {
        provider.registerComponentAPI(ComponentAPIKey.MyChartNow, new MyChartNowComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.CareTeam, new CareTeamComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.HomePage, new HomePageComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.InfectionControl, new InfectionControlComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.Messages, new MessagingComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.DeepLinkManager, new DeepLinkComponent());
        provider.registerComponentAPI(ComponentAPIKey.Authentication, new AuthenticationComponentAPI());
        // The app itself serves the other components: one object under each key they ask it by.
        MyChartRefComponentAPI app = new MyChartRefComponentAPI();
        // AuthenticationComponentProvider casts the MyChartRef entry to
        // IAuthenticationComponentHostingApplication, so this object is also the authentication
        // component's host. Because it is a single instance, anything it holds is seen through all
        // four keys.
        provider.registerComponentAPI(ComponentAPIKey.MyChartRef, app);
        provider.registerComponentAPI(ComponentAPIKey.Application, app);
        provider.registerComponentAPI(ComponentAPIKey.Appointment, app);
        provider.registerComponentAPI(ComponentAPIKey.NativeMessages, app);
    }
}
