package com.brivitra.patientengagement.authentication;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;

/**
 * Finds, for the authentication component, the app that hosts it.
 */
public final class AuthenticationComponentProvider {
    /**
     * Static access only; there are no instances.
     */
    private AuthenticationComponentProvider() {
    }

    /**
     * The app's component registered under {@link ComponentAPIKey#MyChartRef} when it serves as
     * the authentication component's host; null otherwise.
     */
    public static IAuthenticationComponentHostingApplication getHostingApplication() {
        IMyChartRefComponentAPI app = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // Null when nothing is registered under MyChartRef or the registered object does not
        // implement the hosting interface, so callers have to check.
        return app instanceof IAuthenticationComponentHostingApplication ? (IAuthenticationComponentHostingApplication) app : null;
    }
}
