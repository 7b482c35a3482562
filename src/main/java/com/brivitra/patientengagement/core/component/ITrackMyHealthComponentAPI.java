/*
 * Declares how another component gets the Intent that opens this feature for a patient.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface ITrackMyHealthComponentAPI extends IComponentAPI {
    Intent getTrackMyHealthIntent(PatientContext patientContext, Context context);
}
