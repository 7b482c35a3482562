/*
 * Shows one outpatient provider's details in a dialog and carries out the actions that
 * ProviderDetailView reports back: opening scheduling, starting a message or toggling the
 * provider's hidden status on the care team. newInstance puts the patient context, provider and
 * hide flag into the arguments, onCreate reads them back, and onCreateDialog builds the detail
 * view only when all of them are present. onAttach picks the component host and the listener that
 * hears the outcome of a status update. Each action dismisses the dialog right after it starts its
 * work, so a status result reaches the listener after the dialog has closed.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.CareTeamService;
import com.brivitra.patientengagement.careteam.CareTeamServiceFactory;
import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.views.ProviderDetailView;
import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.INativeMessagesComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

public class OutpatientProviderDetailFragment extends DialogFragment implements ProviderDetailView.ProviderDetailViewListener{
    private static final String KEY_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_PROVIDER";
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_CAN_HIDE_PROVIDER = "com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment.KEY_CAN_HIDE_PROVIDER";

    /**
     * Set through newInstanceWithHost, or else the hosting activity when it is a component host;
     * not stored in the arguments, so after the fragment is recreated only the activity is left.
     */
    IComponentHost host;

    /**
     * Keeps everything in the arguments bundle so the values survive the framework recreating the
     * fragment; the host is left unset here, so onAttach falls back to the activity.
     */
    public static OutpatientProviderDetailFragment newInstance(PatientContext patientContext, OutpatientProvider provider, boolean canHideProvider) {
        OutpatientProviderDetailFragment fragment = new OutpatientProviderDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        bundle.putParcelable(KEY_PROVIDER, provider);
        bundle.putBoolean(KEY_CAN_HIDE_PROVIDER, canHideProvider);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The host is set before the fragment is attached, so the null check in onAttach keeps it
     * rather than replacing it with the activity.
     */
    public static OutpatientProviderDetailFragment newInstanceWithHost(PatientContext patientContext, OutpatientProvider provider, boolean canHideProvider, IComponentHost host) {
        OutpatientProviderDetailFragment frag = newInstance(patientContext, provider, canHideProvider);
        frag.host = host;
        return frag;
    }

    private PatientContext patientContext;
    private OutpatientProviderDetailFragment.OutpatientProviderDetailListener listener;
    private OutpatientProvider provider;
    private boolean canHideProvider;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only fills the host when the caller gave none, and only when the context implements
        // IComponentHost.
        if (host == null && context instanceof IComponentHost) {
            host = (IComponentHost) context;
        }
        Fragment targetFragment = getTargetFragment();
        // With no target fragment the listener stays null, and the success and failure callbacks
        // of updateStatus then report to no one.
        if(targetFragment == null) {
            return;
        }

        // Fails at attach time rather than later in a status callback.
        if(!(targetFragment instanceof OutpatientProviderDetailFragment.OutpatientProviderDetailListener)) {
            throw new IllegalArgumentException(targetFragment.toString() + " must implement " + OutpatientProviderDetailListener.class.getName());
        }

        this.listener = (OutpatientProviderDetailFragment.OutpatientProviderDetailListener)targetFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay null or false, and onCreateDialog then builds a bare
        // dialog with no view and no button.
        if(getArguments() != null) {
            Bundle bundle = getArguments();
            patientContext = bundle.getParcelable(KEY_PATIENT_CONTEXT);
            provider = bundle.getParcelable(KEY_PROVIDER);
            canHideProvider = bundle.getBoolean(KEY_CAN_HIDE_PROVIDER);
        }
    }


    @Override
    public void openAppointment(OutpatientProvider provider) {
        IAppointmentComponentAPI appointmentComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
        // The scheduling intent gets the provider's getProviderDetails() result rather than the
        // provider passed in.
        OutpatientProvider providerDetails = provider.getProviderDetails();

        // If no appointment component is registered, nothing is launched but the dialog still
        // closes.
        if (appointmentComponentAPI != null){
            startActivity(appointmentComponentAPI.getProviderSchedulingIntent(getContext(), providerDetails));
        }
        dismiss(); // Close the dialog
    }

    @Override
    public void openMessages(OutpatientProvider provider) {
        // Providers without web messaging open the native compose screen; the others get a web
        // view fragment that is shown through the host as a new workflow, and only when a host is
        // set.
        if(!provider.usesWebMessaging()) {
            INativeMessagesComponentAPI nativeMessagesAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.NativeMessages, INativeMessagesComponentAPI.class);
            if(nativeMessagesAPI != null) {
                startActivity(nativeMessagesAPI.getComposeMessageIntent(patientContext, getContext(), provider.getMessageRecipient()));
            }
        } else {
            IMessagingComponentAPI messagingAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            if(messagingAPI != null) {
                MyChartWebViewFragment webViewFragment = messagingAPI.getProviderMessagingFragment(patientContext, getContext(), provider.getMessageRecipient());
                if (host != null) {
                    host.navigateToFragment(webViewFragment, NavigationType.NEW_WORKFLOW);
                }
            }
        }
        dismiss(); // Close the dialog
    }

    @Override
    public void updateStatus(OutpatientProvider provider) {
        ProviderCareTeamStatus status = provider.getCareTeamStatus();
        // Flips between two states: Hidden becomes NoStatus, and any other status, NoStatus
        // included, becomes Hidden.
        final ProviderCareTeamStatus updatedStatus = status == ProviderCareTeamStatus.Hidden ? ProviderCareTeamStatus.NoStatus : ProviderCareTeamStatus.Hidden;
        CareTeamService careTeamService = CareTeamServiceFactory.getInstance();
        // The cast lets the listeners be set; it throws ClassCastException if the service returns
        // something other than a WebService.
        WebService updateProviderCareTeamService = (WebService)careTeamService.updateProviderStatus(patientContext, provider.getProviderID(), updatedStatus);
        updateProviderCareTeamService.setCompleteListener(new OnWebServiceCompleteListener<CareTeamService.ProviderStatusResponse>() {
            @Override
            public void onWebServiceComplete(CareTeamService.ProviderStatusResponse response) {
                // The local model changes only after the server accepts the change, so after an
                // error the provider keeps its old status.
                provider.setCareTeamStatus(updatedStatus);
                if(listener != null) {
                    listener.onStatusUpdated();
                }
            }
        });
        // setErrorListener returns the service, so run() chains on it and starts the request once
        // both listeners are in place.
        updateProviderCareTeamService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                if(listener != null) {
                    listener.onStatusUpdateFailed();
                }
            }
        }).run();
        // Runs as soon as run() returns; the callbacks still read the listener field after the
        // dialog is gone.
        dismiss(); // Close the dialog
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // All three values are needed to build the detail view; otherwise the dialog is created
        // empty.
        if(getContext() != null && provider != null && patientContext != null) {
            ProviderDetailView detailView = new ProviderDetailView(getContext(), provider, patientContext, canHideProvider);
            detailView.setListener(this);
            builder
                    .setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setView(detailView.getView());
        }

        final AlertDialog dialog = builder.create();
        // Buttons exist only once the dialog is shown, so tinting waits for onShow; in the empty
        // case there is no positive button and the null check skips it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                IPETheme currentTheme = ContextProvider.getCurrentTheme();

                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null && currentTheme != null) {
                    button.setTextColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
                }
            }
        });

        return dialog;
    }

    /**
     * The target fragment must implement this: onStatusUpdated follows a successful request and
     * local status change, and onStatusUpdateFailed follows a web service error.
     */
    public interface OutpatientProviderDetailListener {
        void onStatusUpdated();
        void onStatusUpdateFailed();
    }
}
