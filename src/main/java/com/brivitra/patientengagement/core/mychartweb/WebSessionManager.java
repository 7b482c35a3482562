package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The session that the web pages of the portal open in.
 */
public final class WebSessionManager {
    /**
     * Holds only static members, so it is never created.
     */
    private WebSessionManager() {
    }

    /**
     * The patient whose record the web pages show, or null without a session.
     */
    public static PatientContext getPatientContext() {
        // Null when no application component is registered; the patient is then null too.
        IApplicationComponentAPI application = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        return application == null ? null : application.getPatientContext();
    }
}
