package com.brivitra.patientengagement.infectioncontrol.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.o;
import androidx.lifecycle.w;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.List;

/**
 * Holds one CovidPatientStatus stream for the screen.
 */
public class CovidStatusViewModel extends w {
    private o<CovidPatientStatus> covidStatus;

    private void loadCovidStatus(PatientContext context) {
        WebService<CovidPatientStatus> ws = CovidPatientStatus.fetch(context);
        ws.setCompleteListener(new OnWebServiceCompleteListener<CovidPatientStatus>() {
            @Override
            public void onWebServiceComplete(CovidPatientStatus result) {
                // Attaches the organizations from the same web service call to the result before
                // publishing it.
                List<PEOrganizationInfo> orgInfo = ws.getOrganizations();
                result.setOtherOrganizations(orgInfo);
                covidStatus.l(result);
            }
        });
        ws.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                // A failed request publishes null, so observers must treat null as an error state.
                covidStatus.l(null);
            }
        });
        ws.run();
    }

    public LiveData<CovidPatientStatus> getCovidStatus(PatientContext context) {
        // Only the first call creates the holder and starts a load. Later calls return the same
        // data without fetching again.
        if (covidStatus == null) {
            covidStatus = new o<>();
            loadCovidStatus(context);
        }
        return  covidStatus;
    }

    /**
     * Starts a fetch without creating the holder, so getCovidStatus must have run first or the
     * callbacks will throw.
     */
    public void refreshCovidStatus(PatientContext context) {
        loadCovidStatus(context);
    }

    public void setCovidStatus(CovidPatientStatus response) {
        // Fails with a NullPointerException if called before getCovidStatus has created the
        // holder.
        covidStatus.l(response);
    }
}
