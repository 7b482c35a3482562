/*
 * Describes one earlier screening answer from the PreviousScreeningSubmissions list of
 * CovidPatientStatus, filled by Gson. The answer date stays as text until getAnswerDate parses it,
 * and a missing non-scored status reads as ScreenedError, the same default CovidPatientStatus uses
 * for the current screening.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class PreviousScreeningSubmission implements Serializable {
    @SerializedName("ScreeningStatus")
    private CovidQuestionnaireScreenStatus screeningStatus;
    @SerializedName("ScreeningStatusDescription")
    private String screeningStatusDescription;
    @SerializedName("ScreeningEpicHttp")
    private String screeningEpicHttp;

    @SerializedName("NonScoredScreeningStatus")
    private CovidQuestionnaireScreenStatusNoScore nonScoredScreeningStatus;

    @SerializedName("AnswerID")
    private String answerId;

    @SerializedName("AnswerDateISO")
    private String answerDate;

    public Date getAnswerDate() {
        // Parsed through DateUtil.parseDate on every call; nothing is cached.
        return DateUtil.parseDate(answerDate);
    }

    public CovidQuestionnaireScreenStatusNoScore getNonScoredScreeningStatus() {
        // Null becomes ScreenedError so callers need no null check.
        return nonScoredScreeningStatus == null ? CovidQuestionnaireScreenStatusNoScore.ScreenedError : nonScoredScreeningStatus;
    }

    public String getScreeningEpicHttp() {
        return screeningEpicHttp;
    }

    public CovidQuestionnaireScreenStatus getScreeningStatus() {
        return screeningStatus;
    }
}
