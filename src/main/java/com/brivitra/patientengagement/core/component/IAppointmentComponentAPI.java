package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface for interacting with the appointments API.
 */
public interface IAppointmentComponentAPI extends IComponentAPI {

    /**
     * Builds the detail intent from the provider alone, so the provider must supply the id and
     * organization the detail screen needs.
     */
    Intent getAppointmentDetailIntent(Context context, IAppointmentProvider provider);

    Intent getAppointmentListIntent(PatientContext patCtx, Context context, String pageTitle);

    Intent getAppointmentScheduleIntent(PatientContext patCtx, Context context, String pageTitle);

    /**
     * Like the list intent, but also carries an appointment serial so the screen can open on one
     * entry.
     */
    Intent getAppointmentIntentWithDate(PatientContext patCtx, Context context, String pageTitle, String apptSerial);

    /**
     * Minimal appointment view that other components pass in when they want details opened.
     */
    interface IAppointmentProvider {
        String getId();
        PEOrganizationInfo getOrganizationInfo();
        boolean isActive();
    }
}
