package com.brivitra.patientengagement.infectioncontrol.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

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
public class CovidStatusViewModel extends ViewModel {
    private MutableLiveData<CovidPatientStatus> covidStatus;
    private PatientContext patientContext;

    private void loadCovidStatus(PatientContext context) {
        WebService<CovidPatientStatus> ws = CovidPatientStatus.fetch(context);
        // The answer goes to the holder of the patient it was asked for, even if another patient's
        // holder has replaced it meanwhile.
        MutableLiveData<CovidPatientStatus> target = covidStatus;
        ws.setCompleteListener(new OnWebServiceCompleteListener<CovidPatientStatus>() {
            @Override
            public void onWebServiceComplete(CovidPatientStatus result) {
                // Attaches the organizations from the same web service call to the result before
                // publishing it.
                List<PEOrganizationInfo> orgInfo = ws.getOrganizations();
                result.setOtherOrganizations(orgInfo);
                target.postValue(result);
            }
        });
        ws.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                // A failed request publishes null, so observers must treat null as an error state.
                target.postValue(null);
            }
        });
        ws.run();
    }

    public LiveData<CovidPatientStatus> getCovidStatus(PatientContext context) {
        // The first call for a patient creates the holder and starts a load. Later calls for the
        // same patient return the same data without fetching again.
        if (covidStatus == null || !context.equals(patientContext)) {
            patientContext = context;
            covidStatus = new MutableLiveData<>();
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
        covidStatus.postValue(response);
    }
}
