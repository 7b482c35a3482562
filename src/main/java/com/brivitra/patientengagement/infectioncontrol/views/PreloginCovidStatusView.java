package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidPatientStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatusModel;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatusViewModel;
import com.brivitra.patientengagement.infectioncontrol.models.TestingStatusDetails;

/**
 * A patient's COVID-19 status on the login screen, read-only, through a restricted-access login
 * ({@link CovidStatusModel}). The login screen keeps {@link #getLiveModel()} for the organization,
 * so that the next view built for it goes on with the same model.
 */
public class PreloginCovidStatusView extends LinearLayout implements CovidStatusModel.ChangeListener {
    private final IPETheme theme;
    private final CovidStatusModel model;

    /**
     * @param live the model of an earlier view for the organization, or null to start one
     */
    public PreloginCovidStatusView(Context context, LifecycleOwner lifecycleOwner, ViewModelStoreOwner viewModelStoreOwner,
                                   IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, IPETheme theme, LiveModel live) {
        super(context);
        setOrientation(VERTICAL);
        this.theme = theme;
        // A model handed over from an earlier view is reused, and its changes are pointed at this
        // view instead of the earlier one.
        if (live instanceof CovidStatusModel) {
            model = (CovidStatusModel) live;
            model.setChangeListener(this);
        } else {
            // Scoped to viewModelStoreOwner, so views under the same owner get the same view
            // model. NewInstanceFactory builds it with its no-argument constructor.
            CovidStatusViewModel viewModel = new ViewModelProvider(viewModelStoreOwner, new ViewModelProvider.NewInstanceFactory())
                    .get(CovidStatusViewModel.class);
            model = new CovidStatusModel(context, lifecycleOwner, viewModel, phonebookEntry, theme, this);
        }
        // Shows what the model already holds, because a reused model may have finished loading
        // before this view existed.
        onStateChanged();
    }

    public LiveModel getLiveModel() {
        return model;
    }

    /**
     * Shows the model's state: a spinner while it loads, the status rows once it has the status, or
     * why it has none.
     */
    @Override
    public void onStateChanged() {
        // The model reports its first states while it is being built, before it is assigned.
        if (model == null) {
            return;
        }
        // Every change rebuilds the rows from scratch, so nothing from the previous state is left
        // on screen.
        removeAllViews();
        switch (model.getLoadingStatus()) {
            case SUCCESS:
                CovidPatientStatus status = model.getCovidStatus();
                // Access is checked before the status is read; past this point the status is used
                // without a null check.
                if (!model.isCovidStatusAccessible()) {
                    addMessage(getContext().getString(R.string.wp_infection_control_prelogin_covid_unavailable));
                    return;
                }
                if (status.hasVaccineStatus()) {
                    VaccineStatusDetailRow vaccineRow = new VaccineStatusDetailRow(getContext(), model.getPatientContext(), null);
                    vaccineRow.setVaccineStatus(status, true, theme, false, true);
                    addView(vaccineRow);
                }
                // The cast selects the constructor that takes an AttributeSet.
                TestStatusDetailRow testRow = new TestStatusDetailRow(getContext(), (AttributeSet) null);
                testRow.bindTestingRecord(new TestingStatusDetails(status), true, theme, false);
                addView(testRow);
                break;
            case FAILURE:
                String message = model.getAccessMessage();
                addMessage(message == null ? getContext().getString(R.string.wp_infection_control_covid_status_load_error) : message);
                // With lost access the login succeeded but the status may no longer be shown; the
                // model then keeps its failure, so there is nothing to try again.
                boolean lostAccess = model.getPatientContext() != null && message != null;
                if (!lostAccess) {
                    Button retry = new Button(getContext());
                    retry.setText(R.string.wp_infection_control_try_again);
                    retry.setOnClickListener(v -> model.reset());
                    addView(retry);
                }
                break;
            default:
                // Every other loading state shows a spinner.
                addView(new ProgressBar(getContext()));
                break;
        }
    }

    private void addMessage(String text) {
        TextView message = new TextView(getContext());
        message.setText(text);
        addView(message);
    }
}
