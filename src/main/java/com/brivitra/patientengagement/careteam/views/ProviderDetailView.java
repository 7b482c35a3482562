/*
 * Builds the provider detail layout once, in the constructor. It fills in the name and specialty,
 * then decides which of three buttons to show from the provider, the patient's security points and
 * the caller's canHideProvider flag. Each button forwards its click to the listener given through
 * setListener. The click handlers read that field only when a button is tapped, so a listener set
 * after construction still receives the clicks.
 */
package com.brivitra.patientengagement.careteam.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The details of a care team provider with the actions the patient may take: make an appointment
 * with an active provider, message one who takes messages (when the patient may ask for medical
 * advice), and hide or show the provider.
 */
public class ProviderDetailView {
    private static final String MESSAGING_SECURITY_POINT = "MEDICALADVICE";

    private final View view;
    private final OutpatientProvider provider;
    private ProviderDetailViewListener listener;

    public ProviderDetailView(Context context, OutpatientProvider provider, PatientContext patientContext, boolean canHideProvider) {
        this.provider = provider;
        // Inflated with no parent, and the caller attaches the view that getView returns.
        view = LayoutInflater.from(context).inflate(R.layout.wp_careteam_provider_detail, null);
        ((TextView) view.findViewById(R.id.wp_careteam_provider_name)).setText(provider.getName());
        ((TextView) view.findViewById(R.id.wp_careteam_provider_specialty)).setText(provider.getSpecialty());

        Button appointment = view.findViewById(R.id.wp_careteam_provider_appointment);
        // Checks the details record's isActive rather than the listed provider's, because
        // appointments are made with that record.
        appointment.setVisibility(provider.getProviderDetails().isActive() ? View.VISIBLE : View.GONE);
        appointment.setOnClickListener(v -> listener.openAppointment(this.provider));

        Button message = view.findViewById(R.id.wp_careteam_provider_message);
        // Needs all three: the provider takes messages, a patient is loaded, and that patient
        // holds the messaging security point. A null patient hides the button before
        // hasSecurityPoint is called.
        boolean mayMessage = provider.canMessage() && patientContext.getPatient() != null && patientContext.getPatient().hasSecurityPoint(MESSAGING_SECURITY_POINT);
        message.setVisibility(mayMessage ? View.VISIBLE : View.GONE);
        message.setOnClickListener(v -> listener.openMessages(this.provider));

        Button status = view.findViewById(R.id.wp_careteam_provider_status);
        status.setVisibility(canHideProvider ? View.VISIBLE : View.GONE);
        // The label offers the opposite of the current status: show for a Hidden provider, and
        // hide for any other status, NoStatus included.
        status.setText(provider.getCareTeamStatus() == ProviderCareTeamStatus.Hidden ? R.string.wp_careteam_show_provider : R.string.wp_careteam_hide_provider);
        status.setOnClickListener(v -> listener.updateStatus(this.provider));
    }

    public void setListener(ProviderDetailViewListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return view;
    }

    /**
     * Hears of the actions the patient takes on the provider.
     */
    public interface ProviderDetailViewListener {
        void openAppointment(OutpatientProvider provider);

        void openMessages(OutpatientProvider provider);

        void updateStatus(OutpatientProvider provider);
    }
}
