/*
 * Declares messaging operations: access checks for patient and encounter scopes, and web view
 * fragments for inbox, compose, patient, provider and encounter messaging. It also has Bundle
 * builders for the arguments of those screens, so a caller can take a ready fragment or build the
 * arguments itself. IMessageProvider supplies the provider details that the provider-specific
 * fragment and Bundle getters need.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Date;

/**
 * Interface for interacting with the messaging API.
 */
public interface IMessagingComponentAPI extends IComponentAPI {

    ComponentAccessResult getMessagingAccess(PatientContext patientContext);

    MyChartWebViewFragment getMessagingFragment(PatientContext patientContext, Context context);

    /**
     * Packs the subject, body, proxy flag and organization id into a Bundle alongside the patient
     * context.
     */
    Bundle getMessagingArguments(PatientContext patientContext, String subject, String messageBody, boolean isProxy, String orgOid);

    MyChartWebViewFragment getMessagingFragmentForPatient(PatientContext patientContext, Context context);

    MyChartWebViewFragment getProviderMessagingFragment(PatientContext patientContext, Context context, IMessageProvider messageProvider);

    Bundle getProviderMessageArguments(PatientContext patientContext, IMessageProvider messageProvider);

    MyChartWebViewFragment getEncounterMessagingFragment(EncounterContext encounterContext, Context context, String subject);

    ComponentAccessResult getEncounterMessagingAccess(EncounterContext encounterContext);

    MyChartWebViewFragment getComposeFragment(PatientContext patientContext, Context context);

    /**
     * Takes the guid and page number as Strings.
     */
    Bundle getComposeArguments(PatientContext patientContext, String guid, String pageNumber);

    MyChartWebViewFragment getInboxFragment(PatientContext patientContext, Context context);

    Bundle getMessageArguments(PatientContext patientContext, String messageId);

    /**
     * Shard index and page number arrive as Strings, not ints.
     */
    Bundle getReplyArguments(PatientContext patientContext, String shardIndex, String pageNumber);

    /**
     * Interface representing a message provider.
     */
    public interface IMessageProvider {
        String getId();

        /**
         * Tells whether the value from getId is in encrypted form.
         */
        boolean isIdEncrypted();

        String getName();

        PEOrganizationInfo getPEOrganizationForMessage();

        String getPhotoUrl();

        Date getOutOfContactEndDate();

        boolean isPcp();

        /**
         * Read together with isPcp, which states whether the provider is a primary care provider
         * at all.
         */
        String getPcpType();
    }
}
