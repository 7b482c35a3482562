/*
 * Lets the user cancel an appointment, or a group of appointments, either directly or by sending a
 * cancel request, and reports the outcome back to the caller. onCreate reads the appointment and
 * picks the mode from the intent flag and the user's security points. setupViews binds the header
 * and listeners. loadData either fetches linked appointments (direct mode) or fills the ID list at
 * once (request mode), and onDataLoaded then builds the reason picker and the collapsible linked
 * panel. The cancel button sends an XML request built from canceledAppointmentIds, the chosen
 * reason and the comment. On success it returns result code 101 with the canceled IDs; on failure
 * it offers a phone call or shows an alert.
 */
package epic.mychart.android.library.appointments;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.CancelReason;
import epic.mychart.android.library.appointments.Models.LinkedAppointments;
import epic.mychart.android.library.appointments.Services.CancelAppointmentResponse;
import epic.mychart.android.library.appointments.utilities.AppointmentDisplayUtil;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ResultWrapper;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.customviews.SpinnerButton;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientNameFormatter;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.messages.MaxLengthMessageFilter;
import epic.mychart.android.library.sharedmodel.TestDetailResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The fields below are shared between the async load and cancel callbacks and the UI handlers, so
 * each handler reads whatever the last callback stored.
 */
public class CancelAppointmentActivity extends TitledMyChartActivity {

    /**
     * These views are looked up in setupViews and stay null until it runs, so any code that
     * touches them depends on setupViews having run first.
     */
    private View loadingView;
    private View contentView;
    private TextView cancelPretextLabel;
    private SpinnerButton reasonSelector;
    private ImageView reasonChevron;
    private EditText messageBody;
    private CustomButton cancelButton;
    private LinearLayout linkedAppointmentsRoot;
    private TextView linkedAppointmentsHeader;
    private LinearLayout linkedAppointmentsContainer;

    private Appointment appointment;
    /**
     * True only when the intent asked for a direct cancel and the user either holds APPTDIRCANCEL
     * or the appointment is external and scheduled. It selects the web call name and decides
     * whether linked appointments and cancel reasons are loaded at all.
     */
    private boolean isDirectCancel;
    private LinkedAppointments linkedAppointments; //The linked appointments to show in the linked panel.  Cancel reasons are taken from here as well.
    private List<CancelReason> cancelReasons; // The cancel reasons to show in the dropdown.
    /**
     * Set by both load callbacks and again by onDataLoaded; onCancelClicked ignores direct-cancel
     * clicks until it is true.
     */
    private boolean linkedAppointmentsLoaded;
    /**
     * Set only by restoreRetainedState when a retained object came back; isDataLoaded pairs it
     * with isStateRestored.
     */
    private boolean hasLinkedAppointmentsData;

    //State.
    private boolean isStateRestored;
    /**
     * Reason index saved across recreation; -1 means none was chosen. onDataLoaded pushes it back
     * into the selector.
     */
    private int selectedReasonIndex = -1;
    private boolean isContentReady;

    /**
     * IDs sent in the request and returned to the caller on success. loadData fills it and
     * bindLinkedAppointments clears and refills it, so the last of the two to run decides what
     * gets canceled.
     */
    private final ArrayList<String> canceledAppointmentIds = new ArrayList<>();

    /**
     * Builds the cancel XML with one AppointmentToRequestCancel entry per ID, in list order, so
     * two IDs produce two entries. If anything throws, the error is reported through
     * handleServerError and the empty string is returned, which the caller still sends.
     */
    private String buildCancelRequest(String reason, String message) {
        String request = "";
        try {
            XmlRequestBuilder xml = new XmlRequestBuilder(CustomAsyncTask.Namespace.MyChart_2010_Service);
            xml.startDocument();
            xml.startElement("CancelAppointment");
            xml.startElement("Appointments");
            // An empty ID list yields an empty Appointments element rather than an error.
            for (String id : canceledAppointmentIds) {
                xml.startElement("AppointmentToRequestCancel");
                xml.addElement("Dat", id);
                xml.endElement("AppointmentToRequestCancel");
            }
            xml.endElement("Appointments");
            xml.addElement("Reason", reason);
            xml.addElement("Comment", message);
            // Reads the organization from the appointment; a null organization throws here and
            // ends up in the catch below.
            xml.addElement("IsExternal", Boolean.toString(appointment.isExternal()));
            xml.addElement("OrganizationId", appointment.getOrganization().getOrganizationId());
            // Asks for separate messages exactly when the appointment is a multi-cancel group.
            xml.addElement("SeparateMessages", Boolean.toString(appointment.isMultiCancel()));
            // Only the request workflow carries a subject line; direct cancels omit the element
            // entirely.
            if (!isDirectCancel) {
                String cancellationSubject = getString(R.string.wp_appointment_cancel_request_subject);
                xml.addElement("CancellationSubject", cancellationSubject);
            }

            xml.endElement("CancelAppointment");
            xml.endDocument();
            request = xml.toString();
        }
        catch (Exception e) {
            ServerError error = new ServerError();
            error.setException(e);
            handleServerError(error, false);
        }
        return request;
    }

    /**
     * Inflates one row for the linked panel without attaching it, because bindLinkedAppointments
     * adds it with its own layout params. The title and date are always set. The subtitle keeps
     * the layout's text when the appointment has no provider.
     */
    private View createLinkedAppointmentView(LinearLayout rowContainer, Appointment appt) {
        View appointmentView = getLayoutInflater().inflate(R.layout.wp_list_item, rowContainer, false);
        TextView titleTextView = (TextView) appointmentView.findViewById(R.id.ListItem_Title);
        TextView subTitleTextView = (TextView) appointmentView.findViewById(R.id.ListItem_SubTitle);
        TextView dateLabelTextView = (TextView) appointmentView.findViewById(R.id.ListItem_Date);
        titleTextView.setVisibility(View.VISIBLE);
        subTitleTextView.setVisibility(View.VISIBLE);
        dateLabelTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(appt.getVisitType().getDisplayName(getApplicationContext()));
        if (appt.getProvider() != null) {
            subTitleTextView.setText(appt.getProvider().getName());
        }

        // Uses the relative date format, unlike the full date shown in the header.
        dateLabelTextView.setText(DateUtil.formatDate(appointmentView.getContext(), appt.getDate(), DateUtil.DateFormatType.RELATIVE));


        return appointmentView;
    }

    /**
     * Collects the reason ID and comment for the current mode and sends them asynchronously. The
     * response goes to handleCancelResponse, and failures go to handleServerError without the
     * load-failure flag.
     */
    private void submitCancellation() {
        String reason = "";
        String message = messageBody.getText().toString();
        if (isDirectCancel) {
            // The selector index maps straight into cancelReasons because setupReasonSelector
            // filled the selector from that same list after dropping any blank first entry. With
            // no selection, the reason stays empty.
            if (reasonSelector.getSelectedIndex() != -1) {
                CancelReason cancelReason = cancelReasons.get(reasonSelector.getSelectedIndex());
                reason = cancelReason.getId();
            }
            //don't send a message if we're not asking for one
            if (!linkedAppointments.isCommentAllowed()) {
                // Even if the user typed a comment before the field was hidden, it is dropped when
                // the server says comments are not allowed.
                message = "";
            }
        }
        //Cancel request, let's add the disclaimer if this is proxy
        else if (SessionStore.getCurrentPatientAccess() != null && SessionStore.getCurrentPatientAccess().isProxyAccess()) {
            // In proxy access the notice goes first, then a blank line, then the user's text. For
            // example, the comment "Running late" is sent as the notice, two newlines, then
            // "Running late".
            message = getString(R.string.wp_compose_messagesentbyproxynotice, SessionStore.getUser().getName(), PatientNameFormatter.format(SessionStore.getCurrentPatientAccess())) + "\n\n" + message;
        }

        final CustomAsyncTask<String> cancelTask = new CustomAsyncTask<>(
                CancelAppointmentActivity.this,
                getString(R.string.wp_appointment_canceling),
                false,
                new ResultCallback<String>()
                {
                    public void onFailure(ServerError e)
                    {
                        handleServerError(e, false);
                    }

                    public void onSuccess(String data)
                    {
                        handleCancelResponse(data);
                    }
                }
        );
        // The request body is built synchronously before the task runs. The direct and request
        // workflows differ only in the method name and the optional subject element.
        cancelTask.executeRequest(isDirectCancel ? "cancelAppointment" : "cancelAppointmentRequest", buildCancelRequest(reason, message), SessionStore.getLocalUserIndex());
    }

    /**
     * Handles three outcomes: a parsed success, a parsed failure, or a null response. A null
     * response is audited as a failed cancel and shows a generic message.
     */
    private void handleCancelResponse(final String response) {
        if (response != null) {
            // The success flag is read from the response's boolean element.
            CancelAppointmentResponse cancelResponse = XmlParserUtil.parse(response, "boolean", CancelAppointmentResponse.class);
            if (cancelResponse.isSuccess()) {
                // Location tracking is switched off once a cancel succeeds.
                AppointmentLocationManager.setLocationTrackingEnabled(false);
                //return to the main appointment activity, need to tell it to refresh
                Intent returnData = new Intent();
                returnData.putExtra("extras_canceled_appts", canceledAppointmentIds);
                returnData.putExtra("isDirCancel", isDirectCancel);
                // Result code 101 tells the caller to refresh. It replaces the code 0 result set
                // in onCreate, which a back press would otherwise return.
                setResult(101, returnData);
                if (isDirectCancel) {
                    if (appointment.isEdVisit()) {
                        Toast.makeText(this, R.string.wp_visit_cancelled_direct_popup_message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Chooses the plural form: a multi-cancel group of 3 yields quantity 3,
                        // and any single appointment yields 1.
                        final int appointmentsCanceled = appointment.isMultiCancel() ? appointment.getGroupedAppointments().size() : 1;
                        Toast.makeText(this, getResources().getQuantityString(R.plurals.wp_appointment_direct_cancellation_succeeded_alert_message, appointmentsCanceled), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.wp_cancelappt_requestcancelconfirm,
                                               Toast.LENGTH_LONG).show();
                }
                //We cancelled an appointment, so update the alerts.
                AlertManager.getInstance().refreshAlerts(this, SessionStore.getCurrentPatient());

                //tell open instances of the appointments page to refresh
                Intent refreshAppts = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
                // Local broadcasts reach only receivers registered in this app's process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(refreshAppts);

                //tell any more just-scheduled popups to unregister
                refreshAppts = new Intent("epic.mychart.android.library.CancelAppointmentActivity.Broadcast_clear_just_scheduled");
                LocalBroadcastManager.getInstance(this).sendBroadcast(refreshAppts);

                // Finishing only after setResult makes sure the caller receives the 101 result and
                // the canceled IDs.
                finish();
            }
            else {
                //Server error of some sort, try to use phone backup if we have one
                if (appointment != null && appointment.canCallToCancel()) {
                    // Kept final so the dialog's positive-click callback can capture it and dial
                    // it.
                    final String PHONE_NUMBER = appointment.getPhoneNumber();
                    int messageId = appointment.isEdVisit() ? R.string.wp_visit_cancel_phone_alert_message : R.string.wp_futureappointment_calltocancel;
                    String messageText = getString(messageId, PHONE_NUMBER);
                    // The onDismiss callback finishes the activity whichever button was pressed,
                    // so a failed cancel with a phone fallback never returns to the form.
                    AlertDialogHelper.showConfirmDialog(this,
                            null,
                            messageText,
                            getString(R.string.wp_futureappointment_makecall),
                            getString(R.string.wp_futureappointment_donotmakecall),
                            new AlertDialogHelper.ConfirmDialogListener() {
                                @Override
                                public void onNegativeClick(DialogInterface dialog, int which) {
                                    //user clicked "do not make call"
                                }

                                @Override
                                public void onPositiveClick(DialogInterface dialog, int which) {
                                    AppLauncher.launchPhoneDialer(CancelAppointmentActivity.this, PHONE_NUMBER);
                                }

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    //Don't give the user the option to try again.
                                    finish();
                                }
                            });
                }
                else if (appointment.isEdVisit()) {
                    // ED visits get visit wording in the failure alert; all other appointments get
                    // appointment wording.
                    showAlert(R.string.wp_cancelvisit_attempt_failure_message, R.string.wp_cancelappt_attempt_failure_title, true);
                }
                else {
                    showAlert(R.string.wp_cancelappt_attempt_failure_message, R.string.wp_cancelappt_attempt_failure_title, true);
                }
            }
        }
        else {
            // Takes the same ED or regular choice for the generic failure message used when no
            // response arrived.
            int messageId = appointment.isEdVisit() ? R.string.wp_visit_cancel_fail_generic : R.string.wp_cancelappt_failure;
            AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.AppointmentCancel, AuditLogItem.CommandActionType.Put, "failed to cancel appointment"));
            showAlert(messageId);
        }
    }

    /**
     * Measures the natural height of the linked rows so the expand animation knows where to stop.
     * The width is the root width minus its horizontal padding, and the height is left
     * unspecified. For example, a 1080 px root with 32 px padding on each side and MATCH_PARENT
     * rows gives an exact width of 1016.
     */
    private int measureLinkedAppointmentsHeight() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(linkedAppointmentsRoot.getWidth(), View.MeasureSpec.EXACTLY);
        // getChildMeasureSpec below reads the layout params width, so params are created here when
        // they are missing.
        if (linkedAppointmentsContainer.getLayoutParams() == null) {
            linkedAppointmentsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int containerSpec = ViewGroup.getChildMeasureSpec(widthSpec, linkedAppointmentsRoot.getPaddingLeft() + linkedAppointmentsRoot.getPaddingRight(), linkedAppointmentsContainer.getLayoutParams().width);
        linkedAppointmentsContainer.measure(containerSpec, View.MeasureSpec.UNSPECIFIED);
        return linkedAppointmentsContainer.getMeasuredHeight();
    }

    /**
     * Fetches linked appointments and cancel reasons for the direct workflow. It uses the
     * shared-model request when the cross-organization feature is present and a plain GET
     * otherwise. Both paths store the result, set linkedAppointmentsLoaded and call onDataLoaded,
     * and a failure is reported with the load-failure flag set.
     */
    private void loadLinkedAppointments() {
        final String appointmentId = appointment.getId();
        if (SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.XORG_TELEHEALTH)) {
            loadLinkedAppointmentsFromSharedModel(appointmentId);
        }
        else {
            final CustomAsyncTask<LinkedAppointments> linkedApptsTask = new CustomAsyncTask<>(
                    this,
                    new ResultCallback<LinkedAppointments>() {
                        @Override
                        public void onFailure(ServerError e) {
                            handleServerError(e, true);
                        }

                        @Override
                        public void onSuccess(LinkedAppointments data) {
                            linkedAppointments = data;
                            linkedAppointmentsLoaded = true;
                            onDataLoaded();
                        }
                    }
            );
            // Passes the appointment ID as the request argument and parses the LinkedAppointments
            // element into the result.
            linkedApptsTask.executeGet("linkedAppointments", new String[]{appointmentId}, LinkedAppointments.class, "LinkedAppointments", SessionStore.getLocalUserIndex());
        }
    }

    /**
     * In this path the server wraps the linked-appointment XML in a TestDetailResponse, so the
     * detail XML is parsed a second time into LinkedAppointments.
     */
    private void loadLinkedAppointmentsFromSharedModel(final String appointmentId) {
        final CustomAsyncTask<TestDetailResponse> linkedApptsTask = new CustomAsyncTask<>(
            this,
            new ResultCallback<TestDetailResponse>() {
                @Override
                public void onFailure(ServerError e) {
                    handleServerError(e, true);
                }

                @Override
                public void onSuccess(TestDetailResponse data) {
                    linkedAppointments = XmlParserUtil.parse(data.getDetailXml(), "LinkedAppointments", LinkedAppointments.class);
                    linkedAppointmentsLoaded = true;
                    onDataLoaded();
                }
            }
        );
        // The namespace and result class have to be set on the task before executeRequest runs.
        linkedApptsTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2018_Service);
        try {
            String request = LinkedAppointments.buildRequest(appointmentId, appointment.getOrganization());
            linkedApptsTask.setResultClass(TestDetailResponse.class);
            linkedApptsTask.executeRequest("linkedAppointments", request, SessionStore.getLocalUserIndex());
        }
        catch (IOException e){
            ServerError serverError = new ServerError();
            serverError.setException(e);
            handleServerError(serverError, false);
        }
    }

    /**
     * Extras are read back in onCreate under the same keys. The flag only requests a direct
     * cancel; onCreate still checks the security points.
     */
    public static Intent createIntent(Context context, Appointment appointment, boolean isDirectCancel) {
        Intent intent = new Intent(context, CancelAppointmentActivity.class);
        intent.putExtra("appointment", appointment);
        intent.putExtra("isDirCancel", isDirectCancel);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_apt_cancel_appointment;
    }

    /**
     * Clears the ID list first so that repeated calls do not add duplicates. Direct mode waits for
     * the network load, which later fills the IDs in bindLinkedAppointments. Request mode shows
     * the content at once and takes either all grouped IDs or the single appointment ID.
     */
    @Override
    public void loadData() {
        this.canceledAppointmentIds.clear();
        if (this.isDirectCancel) {
            loadLinkedAppointments();
        } else {
            loadingView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            if (appointment.isMultiCancel()) {
                final List<String> ids = ListUtil.map(appointment.getGroupedAppointments(), new ListUtil.IMapping<Appointment, String>() {
                    @Override
                    public String apply(Appointment appt) {
                        return appt.getId();
                    }
                });
                this.canceledAppointmentIds.addAll(ids);
            }
            else {
                this.canceledAppointmentIds.add(appointment.getId());
            }
        }
    }

    @Override
    protected boolean isDataDisplayed() {
        // isContentReady is true once onDataLoaded is called.
        return isContentReady;
    }

    /**
     * Direct mode counts as loaded after a fetch finished, or when a retained object and a saved
     * bundle were both restored. Request mode counts as loaded only after restoreState ran. A
     * fresh direct cancel that has not fetched yet gives false.
     */
    @Override
    protected boolean isDataLoaded() {
        return (isDirectCancel && ((hasLinkedAppointmentsData && isStateRestored) || linkedAppointmentsLoaded)) || (!isDirectCancel && isStateRestored);
    }

    @Override
    protected void onDataLoaded() {
        if (isDirectCancel) {
            setupReasonSelector();
            linkedAppointmentsLoaded = true;
        }
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        reasonSelector.setSelectedIndex(selectedReasonIndex);
        isContentReady = true;
    }

    @Override
    protected Object getRetainedState() {
        return linkedAppointments;
    }

    @Override
    protected boolean restoreRetainedState(Object object) {
        if (object != null) {
            linkedAppointments = (LinkedAppointments) object;
            hasLinkedAppointmentsData = true;
        }
        return hasLinkedAppointmentsData;
    }

    /**
     * Choosing any reason calls setEnabled on the cancel button, while the rest of the code
     * toggles it through setPseudoEnabled.
     */
    private void setListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCancelClicked();
            }
        });

        reasonSelector.setOnItemSelectedListener(new View.OnClickListener()
                          {
                              @Override
                              public void onClick(View view)
                              {
                                  cancelButton.setEnabled(true);
                              }
                          }
        );
    }

    /**
     * Guards the submit step: direct cancels wait for linked data and need a reason when the
     * server marks one as required. The request workflow always submits.
     */
    private void onCancelClicked()
    {
        // Direct cancels need the linked appointments to be loaded before they can be submitted.
        if (isDirectCancel && !linkedAppointmentsLoaded) {
            return;
        }

        if (isDirectCancel) {
            int cancelReasonIndex = reasonSelector.getSelectedIndex();
            // An index of -1 means nothing is selected, so a required reason blocks the submit and
            // shows an alert.
            if (linkedAppointments.isReasonRequired() && cancelReasonIndex == -1) {
                showAlert(R.string.wp_cancelappt_reasonrequiredmsg);
                return;
            }
        }

        submitCancellation();
    }

    /**
     * Every enable and disable of the cancel button except the reason listener goes through
     * setPseudoEnabled.
     */
    private void setCancelButtonEnabled( boolean isEnabled)
    {
        cancelButton.setPseudoEnabled(isEnabled);
    }

    /**
     * Populates the different layout pieces using linkedAppointments and the appointment.
     */
    private void setupReasonSelector() {
        if (linkedAppointments.isCommentAllowed()) {
            messageBody.setVisibility(View.VISIBLE);
        }

        // When a reason is required, the prompt text changes and the button starts disabled until
        // the listener enables it on selection.
        if (!linkedAppointments.isReasonRequired()) {
            setCancelButtonEnabled(true);
        } else {
            reasonSelector.setPrompt(R.string.wp_cancelappt_selectcancelreasonrequired);
            setCancelButtonEnabled(false);
        }

        // Binding the linked panel here also rebuilds canceledAppointmentIds from the server data.
        bindLinkedAppointments();

        if (linkedAppointments.getCancelReasons() != null) {
            cancelReasons = linkedAppointments.getCancelReasons().getItems();
            if (cancelReasons.size() > 0) {
                // A blank name on the first entry is removed, so the selector indices match the
                // remaining reasons.
                if (cancelReasons.get(0).getName().length() == 0) {
                    cancelReasons.remove(0);
                }
                List<String> reasons = new ArrayList<>(linkedAppointments.getCancelReasons().getItems().size());
                for (CancelReason appointmentCancelReason : cancelReasons) {
                    reasons.add(appointmentCancelReason.getName());
                }
                // The selector shows names, while submitCancellation sends the ID at the same
                // index.
                reasonSelector.setItems(reasons);
                // The text button and the chevron both open the same reason dialog.
                reasonSelector.getButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reasonSelector.showDialog(CancelAppointmentActivity.this, v);
                    }
                });
                reasonChevron.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reasonSelector.showDialog(CancelAppointmentActivity.this, v);
                    }
                });
                // The reason section is shown whenever the server returned at least one entry;
                // without reasons it stays in its layout default state.
                findViewById(R.id.wp_reason_root).setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void bindAppointmentDetails() {
        //Set the title in the title bar.
        this.setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(this));

        String preText = CustomStrings.getString(this, CustomStrings.StringType.DIRECT_CANCEL_WORKFLOW_PRE_TEXT);
        // The pretext is shown only for non-external appointments and only when the configured
        // text is not blank.
        if (!StringUtils.isNullOrWhiteSpace(preText) && !appointment.isExternal()) {
            cancelPretextLabel.setText(preText);
            cancelPretextLabel.setVisibility(View.VISIBLE);
        } else {
            cancelPretextLabel.setVisibility(View.GONE);
        }

        if (LocaleUtil.isRightToLeft(this)) {
            cancelPretextLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        TextView apptTitle = (TextView) findViewById(R.id.CancelAppt_ApptTitle);
        apptTitle.setText(appointment.getVisitType().getDisplayName(this));
        TextView provider = (TextView) findViewById(R.id.CancelAppt_ProviderName);
        AppLauncher.setTextOrHide(provider, appointment.getProvider() != null ? appointment.getProvider().getName() : null);
        TextView date = (TextView) findViewById(R.id.CancelAppt_DateLabel);
        String dateText = null;
        Date apptDate = appointment.getDate();
        if (apptDate != null) {
            // An ED visit that has not arrived shows an expected-date line. Other appointments
            // show a full date only when shouldShowDate allows it, and a null date hides the row.
            if (appointment.isEdVisit() && !appointment.hasArrived()) {
                dateText = getString(R.string.wp_ed_visit_expected_date, DateUtil.formatDateWithTimeZone(this, apptDate, DateUtil.DateFormatType.DAY_IN_WEEK_AND_FULL_MONTH, appointment.getTimeZone()));
            } else if (AppointmentDisplayUtil.shouldShowDate(appointment)) {
                dateText = DateUtil.formatDateWithTimeZone(this, apptDate, DateUtil.DateFormatType.FULL, appointment.getTimeZone());
            }
        }
        AppLauncher.setTextOrHide(date, dateText);
        String timeText = null;
        // ED visits never show a time. Other appointments show a range when they have one and a
        // single time otherwise.
        if (!appointment.isEdVisit()) {
            if (appointment.hasTimeRange()) {
                timeText = AppointmentDisplayUtil.getTimeRangeText(this, appointment);
            } else {
                timeText = AppointmentDisplayUtil.getTimeText(this, appointment);
            }
        }
        TextView time = (TextView) findViewById(R.id.CancelAppt_TimeLabel);
        AppLauncher.setTextOrHide(time, timeText);

        TextView department = (TextView) findViewById(R.id.CancelAppt_DepartmentLabel);
        AppLauncher.setTextOrHide(department, AppointmentDisplayUtil.shouldShowDepartment(appointment) && appointment.getDepartment() != null ? appointment.getDepartment().getName() : null);

        //Enforce message length and character set
        messageBody.setFilters(new InputFilter[]{new MaxLengthMessageFilter(this, 254,
                                                                            String.format(getString(R.string.wp_cancelappt_commentmaxlengthwarning), String.valueOf(254))),
                new CharacterSetInputFilter(this)});
        if (appointment.isEdVisit()) {
            cancelButton.setText(R.string.wp_visit_cancel_button_caption);
        }
        else {
            // Button label plural: a grouped multi-cancel of 4 yields quantity 4, and a single
            // appointment yields 1.
            final int appointmentsInvolved = appointment.isMultiCancel() ? appointment.getGroupedAppointments().size() : 1;
            cancelButton.setText(getResources().getQuantityString(R.plurals.wp_appointment_cancel_appointment_button_title, appointmentsInvolved));
        }
        // The request workflow can submit right away with the comment field visible. Direct mode
        // starts disabled until setupReasonSelector applies the server's reason rules.
        if (!isDirectCancel) {
            setCancelButtonEnabled(true);
            messageBody.setVisibility(View.VISIBLE);
        }
        else {
            setCancelButtonEnabled(false);
        }

        //Apply the branded colors to the header
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            int headerTextColor = theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR);
            apptTitle.setTextColor(headerTextColor);
            provider.setTextColor(headerTextColor);
            cancelPretextLabel.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }
    }

    /**
     * Builds the list shown in the linked panel and the IDs to cancel. For a single appointment A
     * with related B and C, the panel lists B and C and the IDs are A, B, C. For a multi-cancel
     * group A, B with related B, C, the panel lists A, B, C, since B is already present by equals,
     * and the IDs are the same three.
     */
    private void bindLinkedAppointments() {
        ResultWrapper<Appointment> related = linkedAppointments.getRelatedAppointments();
        List<Appointment> relatedAppointments = new ArrayList<>();
        if (related != null) {
            relatedAppointments.addAll(related.getItems());
        }

        // The IDs are rebuilt from scratch so nothing added earlier by loadData is doubled.
        canceledAppointmentIds.clear();

        ArrayList<Appointment> allAppointments = new ArrayList<>();

        if (appointment.isMultiCancel()) {
            //This is a multicancel.  First, include the grouped appointments so that they appear higher on the list.
            allAppointments.addAll(appointment.getGroupedAppointments());
            //Then, include the other appointments from the server that are not in the list yet.
            allAppointments.addAll(ListUtil.filter(relatedAppointments, new ListUtil.IConditionalPredicate<Appointment>() {
                @Override
                public boolean test(Appointment testAppointment) {
                    // The test runs against the list that already holds the grouped appointments,
                    // so related entries equal to a grouped one are skipped.
                    return !allAppointments.contains(testAppointment);
                }
            }));

            canceledAppointmentIds.addAll(ListUtil.map(allAppointments, new ListUtil.IMapping<Appointment, String>() {
                @Override
                public String apply(Appointment appt) {
                    return appt.getId();
                }
            }));
        }
        else {
            allAppointments.addAll(relatedAppointments);

            //The main appointment should be canceled too, so add it to the list.
            canceledAppointmentIds.add(appointment.getId());

            //Also cancel the related appointments.
            canceledAppointmentIds.addAll(ListUtil.map(relatedAppointments, new ListUtil.IMapping<Appointment, String>() {
                @Override
                public String apply(Appointment appt) {
                    return appt.getId();
                }
            }));
        }

        if (allAppointments.size() > 0) {
            linkedAppointmentsRoot.setVisibility(View.VISIBLE);
            // The header shows how many appointments are listed, for example 2 for B and C above.
            linkedAppointmentsHeader.setText(getString(R.string.wp_linked_appointment_cancellation_related_text, Integer.toString(allAppointments.size())));

            // This is the same view as linkedAppointmentsContainer, which the expand and collapse
            // animations resize.
            final LinearLayout rowContainer = (LinearLayout) findViewById(R.id.wp_linked_appointments_row_container);
            for (Appointment appt : allAppointments) {
                rowContainer.addView(createLinkedAppointmentView(rowContainer, appt), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            // The panel starts collapsed, and the header click toggles it based on the container's
            // current visibility.
            rowContainer.setVisibility(View.GONE);

            linkedAppointmentsHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rowContainer.getVisibility() == View.GONE) {
                        expandLinkedAppointments();
                    }
                    else {
                        collapseLinkedAppointments();
                    }
                }
            });

        }
        else {
            linkedAppointmentsRoot.setVisibility(View.GONE);
        }
    }

    /**
     * "Closes" the related appointments panel to hide the related appointments list.
     */
    public void collapseLinkedAppointments() {
        ValueAnimator anim = ValueAnimator.ofInt(linkedAppointmentsContainer.getHeight(), 0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                linkedAppointmentsContainer.getLayoutParams().height = val;
                linkedAppointmentsContainer.requestLayout();
                if (val == 0) {
                    linkedAppointmentsContainer.setVisibility(View.GONE);
                }
            }
        });

        anim.setDuration(250L);
        anim.start();
    }

    /**
     * "Opens" the related appointments panel to reveal related appointments.
     */
    public void expandLinkedAppointments() {
        linkedAppointmentsContainer.setVisibility(View.VISIBLE);
        final int targetHeight = measureLinkedAppointmentsHeight();
        ValueAnimator anim = ValueAnimator.ofInt(0, targetHeight);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                linkedAppointmentsContainer.getLayoutParams().height = val;
                linkedAppointmentsContainer.setVisibility(View.VISIBLE);
                linkedAppointmentsContainer.requestLayout();
                // On the last frame the height goes back to WRAP_CONTENT so later changes to the
                // rows resize the panel normally.
                if (val == targetHeight) {
                    linkedAppointmentsContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
        });

        anim.setDuration(250L);
        anim.start();
    }

    @Override
    protected void setupViews() {
        View root = findViewById(R.id.wp_cancel_root);
        loadingView = findViewById(R.id.wp_cancelAppt_loadingDialog);
        contentView = findViewById(R.id.wp_cancel_views);
        TextView reasonsTextView = (TextView) findViewById(R.id.CancelAppt_Reasons);
        reasonSelector = new SpinnerButton<>(reasonsTextView, R.string.wp_cancelappt_selectcancelreason);
        cancelPretextLabel = (TextView) findViewById(R.id.CancelAppt_CancelPretext);
        reasonChevron = (ImageView) findViewById(R.id.wp_cancel_appt_reasons_chevron);
        messageBody = (EditText) findViewById(R.id.CancelAppt_MessageBody);

        // The bordered text-area background is applied only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            messageBody.setBackgroundResource(R.drawable.wp_text_area_border);
        }

        // The activity itself is registered as the comment field's text watcher.
        messageBody.addTextChangedListener(this);
        cancelButton = (CustomButton) findViewById(R.id.CancelAppt_CancelButton);
        linkedAppointmentsRoot = (LinearLayout) findViewById(R.id.wp_linked_appointments_root);
        linkedAppointmentsHeader = (TextView) findViewById(R.id.wp_linked_appointments_header_label);
        linkedAppointmentsContainer = (LinearLayout) findViewById(R.id.wp_linked_appointments_row_container);

        //Set up the colors to reflect branding
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            root.setBackgroundColor(theme.getBrandedColor(CancelAppointmentActivity.this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            contentView.setBackgroundColor(theme.getBrandedColor(CancelAppointmentActivity.this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            reasonSelector.getButton().setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            linkedAppointmentsHeader.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
        }
        bindAppointmentDetails();
        setListeners();
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putInt("PARCEL_SELECTEDREASON", reasonSelector != null ? reasonSelector.getSelectedIndex() : -1);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        selectedReasonIndex = savedInstanceState.getInt("PARCEL_SELECTEDREASON");
        isStateRestored = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        boolean isDirCancelRequest = false;
        if (extras != null) {
            appointment = extras.getParcelable("appointment");
            isDirCancelRequest = extras.getBoolean("isDirCancel");
        }

        // If the intent flag is false, the mode is always a request. If it is true, an external
        // scheduled appointment qualifies even without APPTDIRCANCEL.
        isDirectCancel = (SessionStore.hasSecurityPoint("APPTDIRCANCEL") ||
                                  (appointment.isExternal() && appointment.isScheduled())) &&
                         isDirCancelRequest;

        // Make sure that EITHER user has default appointment cancel permissions or direct cancel permissions so
        // that this activity isn't shown otherwise.
        if (!SessionStore.hasSecurityPoint("APPTCANCEL") &&
            !SessionStore.hasSecurityPoint("APPTDIRCANCEL") &&
            !appointment.isExternal() &&
            (appointment.isScheduled() || appointment.isDocumented())
                ) {
            // Returning here skips the default result, so the caller gets whatever result the
            // platform reports for a finished activity that set none.
            finish();
            return;
        }
        Intent returnData = new Intent();
        setResult(0, returnData);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        //If the user presses the back key, audit that they didn't cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            AuditLogItem item = new AuditLogItem(AuditLogItem.LogType.AppointmentDirCancel, AuditLogItem.CommandActionType.Put, "did not cancel");
            AppLauncher.logAudit(item);
        }
        return super.onKeyDown(keyCode, event);
    }
}
