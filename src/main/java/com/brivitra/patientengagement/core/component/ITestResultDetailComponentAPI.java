/*
 * Declares a two-step use: other components first ask whether a test result's detail may be opened
 * for a patient and organization, as a ComponentAccessResult. They then get the Intent that opens
 * it.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface ITestResultDetailComponentAPI extends IComponentAPI {
    ComponentAccessResult getTestResultDetailAccess(PatientContext patientContext, IOrganizationInfo orgInfo);

    Intent getTestResultDetailIntent(PatientContext patientContext, EncounterContext encounterContext, Context context, String resultId,
                                     String testResultName, IOrganizationInfo orgInfo, String orderId, String activityTitle, boolean logEncounterCsn);
}
