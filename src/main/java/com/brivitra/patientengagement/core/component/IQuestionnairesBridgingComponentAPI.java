/*
 * Declares the call other components use to get an Intent that opens one questionnaire for a given
 * patient and user.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface IQuestionnairesBridgingComponentAPI extends IComponentAPI {
    Intent getQuestionnaireIntent(PatientContext patientContext, Context context, String userId, String questionnaireId, String hnvIdString);
}
