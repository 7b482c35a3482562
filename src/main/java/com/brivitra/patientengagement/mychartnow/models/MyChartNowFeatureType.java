package com.brivitra.patientengagement.mychartnow.models;

import com.brivitra.patientengagement.core.session.BedsideContext;

import epic.mychart.android.library.R;

/**
 * The features that an encounter may offer, each reached through its activity name (the route
 * parameter of the Now screens) and guarded by a security point of the patient.
 */
public enum MyChartNowFeatureType {
    /**
     * Arguments are activity name, security point, title and default text. Activity names are
     * matched ignoring case, so they must differ by more than case.
     */
    CareTeam("WB_CARETEAM", "TREATMENTTEAM", R.string.wp_now_feature_careteam, R.string.wp_now_feature_careteam_text),
    Messages("WB_MESSAGES", "MEDICALADVICE", R.string.wp_now_feature_messages, R.string.wp_now_feature_messages_text),
    Results("WB_RESULTS", "LABDETAILS", R.string.wp_now_feature_results, R.string.wp_now_feature_results_text),
    Questionnaires("WB_QUESTIONNAIRES", "QUESTIONNAIRES", R.string.wp_now_feature_questionnaires, R.string.wp_now_feature_questionnaires_text),
    ContinuingCare("WB_CONTINUINGCARE", "CONTINUINGCARE", R.string.wp_now_feature_continuingcare, R.string.wp_now_feature_continuingcare_text);

    private final String activity;
    private final String securityPoint;
    private final int title;
    private final int defaultText;

    MyChartNowFeatureType(String activity, String securityPoint, int title, int defaultText) {
        this.activity = activity;
        this.securityPoint = securityPoint;
        this.title = title;
        this.defaultText = defaultText;
    }

    /**
     * The type whose activity name this is, in any case; null for none.
     */
    public static MyChartNowFeatureType enumFromActivity(String activity) {
        // The first match in declaration order wins. A null activity matches no type.
        for (MyChartNowFeatureType type : values()) {
            if (type.activity.equalsIgnoreCase(activity)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The activity name of the type, or null for no type.
     */
    public static String getFeatureActivityDescriptor(MyChartNowFeatureType type) {
        // The reverse of enumFromActivity.
        return type == null ? null : type.activity;
    }

    /**
     * Whether the patient of the bedside context may use the feature during its encounter.
     */
    public boolean hasSecurityForEncounter(BedsideContext bedsideContext) {
        // A missing context, encounter or patient means no access.
        return bedsideContext != null && bedsideContext.getEncounter() != null && bedsideContext.getPatient() != null
                && bedsideContext.getPatient().hasSecurityPoint(securityPoint);
    }

    /**
     * The string resource of the feature's name.
     */
    public int getTitle() {
        return title;
    }

    /**
     * The string resource of the text shown when the organization gives none.
     */
    public int getDefaultText() {
        return defaultText;
    }
}
