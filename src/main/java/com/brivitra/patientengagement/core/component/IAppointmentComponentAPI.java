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
     * Builds the scheduling intent from the provider alone, so the provider must supply the id and
     * organization the scheduling screen needs.
     */
    Intent getProviderSchedulingIntent(Context context, IAppointmentProvider provider);

    Intent getECheckInIntent(PatientContext patientContext, Context context, String userId);

    Intent getSchedulingIntent(PatientContext patientContext, Context context, String userId);

    /**
     * Opens the details of the appointment of that serial number (CSN).
     */
    Intent getAppointmentDetailsIntent(PatientContext patientContext, Context context, String userId, String appointmentCSN);

    /**
     * The CSN of the appointment whose arrival the app watches for; empty when there is none.
     */
    String getMonitoredAppointmentCsn(Context context);

    /**
     * Minimal appointment view that other components pass in when they want details opened.
     */
    interface IAppointmentProvider {
        String getId();
        PEOrganizationInfo getOrganizationInfo();
        boolean isActive();
    }
}
