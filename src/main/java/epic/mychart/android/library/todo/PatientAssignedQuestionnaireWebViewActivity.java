/*
 * makeIntent stores the user, questionnaire and begun-answers ids as extras; readIntentExtras
 * reads them back, turns each one present into a web-app parameter and loads the questionnaire
 * page. setupTitle then shows the title chosen there.
 */
package epic.mychart.android.library.todo;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * The portal's page of a questionnaire that the clinic assigned to the patient.
 */
public class PatientAssignedQuestionnaireWebViewActivity extends JavaScriptWebViewActivity {
    /**
     * The keys carry the class name, so they can't clash with other extras in the same intent.
     */
    private static final String EXTRA_USER_ID = "PatientAssignedQuestionnaireWebViewActivity#userId";
    private static final String EXTRA_QUESTIONNAIRE_ID = "PatientAssignedQuestionnaireWebViewActivity#questionnaireId";
    private static final String EXTRA_HNV_ID = "PatientAssignedQuestionnaireWebViewActivity#hnvId";

    /**
     * @param questionnaireId the questionnaire; null: the patient's list of them
     * @param hnvIdString the questionnaire's record of answers already begun; may be null
     */
    public static Intent makeIntent(Context context, String userId, String questionnaireId, String hnvIdString) {
        // Null ids are still put into the intent; getStringExtra returns them as null, and
        // readIntentExtras then leaves that parameter out.
        Intent intent = new Intent(context, PatientAssignedQuestionnaireWebViewActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_QUESTIONNAIRE_ID, questionnaireId);
        intent.putExtra(EXTRA_HNV_ID, hnvIdString);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        // setupTitle reads pageTitle, so the title is empty unless this has run first.
        pageTitle = getString(R.string.wp_questionnaire_title);
        loadingContainer = findViewById(R.id.Loading_Container);
        List<Parameter> parameters = new ArrayList<>();
        // Parameters keep this order, qid, hnvId, wprid; for example, questionnaire "Q1", no hnv
        // id and user "U1" give qid=Q1 and then wprid=U1.
        if (intent.getStringExtra(EXTRA_QUESTIONNAIRE_ID) != null) {
            parameters.add(new Parameter("qid", intent.getStringExtra(EXTRA_QUESTIONNAIRE_ID)));
        }
        if (intent.getStringExtra(EXTRA_HNV_ID) != null) {
            parameters.add(new Parameter("hnvId", intent.getStringExtra(EXTRA_HNV_ID)));
        }
        if (intent.getStringExtra(EXTRA_USER_ID) != null) {
            parameters.add(new Parameter("wprid", intent.getStringExtra(EXTRA_USER_ID)));
        }
        loadWebApp("questionnaire", parameters, true);
    }

    @Override
    protected void setupTitle() {
        setTitle(pageTitle);
    }
}
