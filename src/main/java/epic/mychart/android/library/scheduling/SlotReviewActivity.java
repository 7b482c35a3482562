package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.PostAppointmentResponse;
import epic.mychart.android.library.appointments.AppointmentNavigator;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.maintenance.AppMaintenance;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.messages.MaxLengthMessageFilter;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.ActionBarUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.customobjects.ServerError;

import java.util.ArrayList;
import java.util.HashMap;

/** This activity is where a single slot in the schedule is reviewed before being reserved in the schedule. */
public class SlotReviewActivity extends TitledMyChartActivity {
    private static final String intent_extra_slot = "epic.mychart.android.library.scheduling.SlotReviewActivity.intent_extra_slot";
    private static final String intent_extra_provider_ids = "epic.mychart.android.library.scheduling.SlotReviewActivity.intent_extra_provider_ids";
    private static final String intent_extra_reason_index = "epic.mychart.android.library.scheduling.SlotReviewActivity.intent_extra_reason_index";
    private static final String EXTRA_ORIGIN = "epic.mychart.android.library.scheduling.SlotReviewActivity.EXTRA_ORIGIN";

    // Activity member variables
    private Slot reviewSlot;
    private long reasonIndex;
    private HashMap<String, ArrayList<String>> providerIds;
    private ScheduleStartActivity.Origin origin;
    private SlotReviewInfo slotReviewInfo;
    private PostAppointmentResponse postResponse;
    private int iconSize;

    //// ACTIVITY UI ELEMENTS
    // The combined view containing the entire content of the activity, excluding the loading view:
    private View contentView;
    private View loadingView;

    private EditText commentsField;
    private CustomButton scheduleButton;
    private TextView warningsText;
    private TextView instructionsText;
    private TextView departmentText;
    private TextView phoneText;
    private TextView phoneButton;
    private TextView mapButton;
    private TextView providerText;
    private TextView directionsText;
    private TextView visitTypeText;
    private TextView dateTimeText;
    ////

    @Override
    protected void loadData() {
        final CustomAsyncTask<String> getReviewSlotTask = new CustomAsyncTask<>(new ResultCallback<String>() {

            @Override
            public void onFailure(ServerError error) {
                handleServerError(error, true);
            }

            @Override
            public void onSuccess(String response) {
                // A blank response, or one that does not parse into SlotReviewInfo, leaves
                // slotReviewInfo null. In that case onDataLoaded is never called and the loading
                // view stays on screen.
                if (!StringUtils.isNullOrWhiteSpace(response)) {
                    slotReviewInfo = XmlParserUtil.parse(response, "SlotReviewInformation", SlotReviewInfo.class);
                    if (slotReviewInfo != null)
                        onDataLoaded();
                }
            }
        });
        getReviewSlotTask.setShowProgress(false);
        getReviewSlotTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
        getReviewSlotTask.executeRequest("scheduling/slotReview", buildSlotReviewRequest(), SessionStore.getLocalUserIndex());
    }

    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, int totalScrollRange){
        super.onOffsetChanged(appBarLayout, totalScrollRange);
        if (contentView != null && appBarLayout != null){
            View appBarView = appBarLayout;
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
            // The bottom margin is set to the app bar's measured height plus the scroll range. For
            // example, a 56px bar with a 100px range gives a 156px margin.
            layoutParams.setMargins(0,0,0,appBarView.getMeasuredHeight() + totalScrollRange);
            contentView.requestLayout();
        }
    }

    /** Closure method for processing a result from getReviewSlotTask.  This is called when the webservice
     * returns a response.
     */
    @Override
    protected void onDataLoaded() {
        // The error code must be checked first. The rest of this branch reads the visit type and
        // the slot details, which are only expected when the slot is available.
        if (StringUtils.isNullOrWhiteSpace(slotReviewInfo.getErrorCode())) // An empty error code means the slot is available
        {
            // Title the activity with the visit type's name
            setTitle(slotReviewInfo.getVisitType().getName());

            // Turn on the content
            loadingView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);

            // If the provider requires a comment, give some visual feedback about that
            if (!slotReviewInfo.isCommentRequired()) {
                setScheduleEnabled(true);
                commentsField.setHint(R.string.wp_slotreview_comments);
            } else {
                setScheduleEnabled(false);
                commentsField.setHint(R.string.wp_slotreview_commentsrequired);
            }

            showDateTime();
            showProviderDetails();
            showInstructions();
            showWarnings();

        } else { // If there is an error, describe it to the user
            showSlotError();
        }
    }

    /**
     * Helper function for quickly building an Intent for this Activity
     *
     * @param callingActivity The activity that is launching this one.
     * @param slot            The slot that this review view should show info for.
     * @param reasonIndex     The index of the reason for visit made by the user.
     * @param providerIds     Identifiers for the providers that the user wishes to filter by, for each department associated with that provider.
     * @param origin          Where the scheduling flow was started from.
     * @return A fully-configured Intent object.
     */
    public static Intent createIntent(@NonNull Context callingActivity,
                                      @NonNull Slot slot, long reasonIndex,
                                      @NonNull HashMap<String, ArrayList<String>> providerIds,
                                      @NonNull ScheduleStartActivity.Origin origin) {
        Intent intent = new Intent(callingActivity, SlotReviewActivity.class);
        intent.putExtra(intent_extra_slot, slot);
        intent.putExtra(intent_extra_reason_index, reasonIndex);
        intent.putExtra(intent_extra_provider_ids, providerIds);
        intent.putExtra(EXTRA_ORIGIN, origin);
        return intent;
    }

    /** Builds XML for a WPAPI request, required fields are common to both the slot review and schedule request. **/
    private void appendRequestBody(StringBuilder builder)
    {
        // Both the review and the post request go through this method, so the server sees the same
        // reason index, provider and department list, and slot in each. A change here affects both
        // requests.
        builder.append(XmlParserUtil.element("ReasonForVisitIndex", Long.toString(reasonIndex)));

        builder.append(XmlParserUtil.element("UseTeams", "false"));

        builder.append(XmlParserUtil.openTag("ProviderDepartments"));
        for (String id : providerIds.keySet()) {
            builder.append(XmlParserUtil.openTag("SlotRequestProvider"));
            builder.append(XmlParserUtil.element("ProviderID", id));
            builder.append(XmlParserUtil.openTag("Departments"));

            // Every key comes from keySet(), so get(id) finds a list, but that list itself must
            // not be null. An empty list produces an empty Departments element.
            for (String deptId : providerIds.get(id)) {
                builder.append(XmlParserUtil.openTag("SlotDepartment"));
                builder.append(XmlParserUtil.element("ID", deptId));
                // Department names are sent empty; only the ID is filled in.
                builder.append(XmlParserUtil.element("Name", ""));
                builder.append(XmlParserUtil.closeTag("SlotDepartment"));
            }
            builder.append(XmlParserUtil.closeTag("Departments"));
            builder.append(XmlParserUtil.closeTag("SlotRequestProvider"));
        }
        builder.append(XmlParserUtil.closeTag("ProviderDepartments"));

        // The slot's XML is appended last, after ProviderDepartments, so it follows the shared
        // fields in both request bodies.
        reviewSlot.appendXml(builder);
    }

    /**
     * Event handler for intercepting key presses and enabling or disabling the schedule button when the user has satisfied requirements for scheduling
     */
    private void setUpListeners() {
        // The key listener and the text watcher both recompute the button state. The key listener
        // returns false so the key event still reaches the EditText.
        commentsField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                setScheduleEnabled(isSchedulable());
                return false;
            }
        });

        commentsField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Nothing to do here for our purposes
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Nothing to do here for our purposes
            }

            @Override
            public void afterTextChanged(Editable s) {
                setScheduleEnabled(isSchedulable());
                // Each edit counts as user activity.
                AppMaintenance.recordUserActivity();
            }
        });

        // Limit the comment length and the allowed character set in commentsField
        commentsField.setFilters(new InputFilter[]{
                new MaxLengthMessageFilter(this, 100, getString(R.string.wp_slotreview_maxcommentslength, String.valueOf(100))),
                new CharacterSetInputFilter(this)});

        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phonePressed(view);
            }
        });
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phonePressed(view);
            }
        });
        directionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                directionsPressed(view);
            }
        });
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                directionsPressed(view);
            }
        });
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                schedulePressed(view);
            }
        });
    }

    /**
     * Determines whether the user has properly fulfilled requirements for scheduling
     *
     * @return True if the user can tap the schedule button to schedule with this provider.
     */
    private boolean isSchedulable() {
        // Scheduling is blocked only when a comment is required and the field holds null or
        // whitespace. Before the review data loads, slotReviewInfo is null and this always returns
        // false.
        return slotReviewInfo != null &&
                !(slotReviewInfo.isCommentRequired() && StringUtils.isNullOrWhiteSpace(commentsField.getText().toString()));
    }

    /**
     * Sets state of the schedule button.
     *
     * @param enabled True if the schedule button should be enabled.
     */
    private void setScheduleEnabled(boolean enabled) {
        // The button is pseudo-disabled rather than disabled, so taps still reach schedulePressed.
        // That method re-checks isSchedulable and shows the comment-required alert.
        scheduleButton.setPseudoEnabled(enabled);
    }

    /**
     * Builds the XML for a webservice request to schedule a particular slot with a particular
     * provider.
     */
    private String buildScheduleRequest(String comments) {
        // PostAppointmentRequest
        StringBuilder builder = new StringBuilder();
        builder.append(XmlParserUtil.openRootTag("PostAppointmentRequest", CustomAsyncTask.Namespace.MyChart_2011_Service));

        // Required fields
        appendRequestBody(builder);

        // Comments and closing
        builder.append(XmlParserUtil.element("Comments", "<![CDATA[" + comments.replace("]]>","]]&gt;") + "]]>"))
                .append(XmlParserUtil.closeTag("PostAppointmentRequest"));

        return builder.toString();
    }

    /**
     * Builds the XML for webservice request to get detailed information about the slot selected by the user
     * and the provider offering it.
     */
    private String buildSlotReviewRequest() {
        // SlotReviewRequest
        StringBuilder builder = new StringBuilder();
        builder.append(XmlParserUtil.openRootTag("SlotReviewRequest", CustomAsyncTask.Namespace.MyChart_2011_Service));

        // Required fields
        appendRequestBody(builder);

        // Closing tag
        builder.append(XmlParserUtil.closeTag("SlotReviewRequest"));

        return builder.toString();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent callingIntent = getIntent();
        reviewSlot = callingIntent.getParcelableExtra(intent_extra_slot);
        // A missing extra gives a reason index of -1, which is sent as "-1" in the request.
        reasonIndex = callingIntent.getLongExtra(intent_extra_reason_index, -1);
        origin = (ScheduleStartActivity.Origin) callingIntent.getSerializableExtra(EXTRA_ORIGIN);
        // This unchecked cast relies on createIntent having stored a HashMap<String,
        // ArrayList<String>> under this key.
        providerIds = (HashMap<String, ArrayList<String>>) callingIntent.getSerializableExtra(intent_extra_provider_ids);

        // The size is read here, before setupViews uses it to tint the phone and map icons.
        iconSize = (int)getResources().getDimension(R.dimen.wp_textview_icon_size);
    }

    @Override
    protected boolean needsRefresh() {
        return false;
    }

    @Override
    protected void setupViews(){
        // Get handles to some key views
        contentView = findViewById(R.id.SlotReview_Content);
        loadingView = findViewById(R.id.SlotReview_Loading);
        commentsField = findViewById(R.id.SlotReview_Comments);
        scheduleButton = findViewById(R.id.SlotReview_Schedule);
        warningsText = findViewById(R.id.SlotReview_Warnings);
        instructionsText = findViewById(R.id.SlotReview_Instructions);
        departmentText = findViewById(R.id.SlotReview_Department);
        phoneText = findViewById(R.id.SlotReview_Phone_Text);
        phoneButton = findViewById(R.id.SlotReview_phoneTextButton);
        providerText = findViewById(R.id.SlotReview_Provider);
        directionsText = findViewById(R.id.SlotReview_Directions_Text);
        mapButton = findViewById(R.id.SlotReview_MapTextButton);
        visitTypeText = findViewById(R.id.SlotReview_VisitType);
        dateTimeText = findViewById(R.id.SlotReview_DateTime);


        // Hide the activity content and show a loading graphic instead
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        // The title is blank until the data loads. onDataLoaded then sets it to the visit type
        // name.
        setTitle("");

        //Setup the theme (styling for the activity)
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null){
            ActionBarUtil.setTintedDrawable(this, phoneButton, R.drawable.wp_icon_call, iconSize, theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            ActionBarUtil.setTintedDrawable(this, mapButton, R.drawable.wp_icon_directions, iconSize, theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));

            findViewById(R.id.SlotReview_Container).setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            visitTypeText.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            dateTimeText.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        setUpListeners();
    }

    /** Event handler for requesting this activity to move to either the All Appointments or Appointment Details view, depending on how this activity was
     * launched.
     */
    private void navigateAfterScheduling(String appointmentId){
        Toast.makeText(SlotReviewActivity.this, getString(R.string.wp_slotreview_scheduled), Toast.LENGTH_LONG).show();
        // AppointmentLocationManager is disabled before navigating away after a successful
        // booking.
        AppointmentLocationManager.setLocationTrackingEnabled(false);
        Intent intent = null;
        // The origin decides where to go after a successful booking. Any other origin, or an
        // origin with no intent, just finishes this activity.
        switch (origin){

            case APPOINTMENTS_ACTIVITY:

                intent = AppointmentNavigator.createAppointmentIntent(
                        SlotReviewActivity.this, appointmentId, null);
                break;
            case MAIN_ACTIVITY:

                intent = MyChartManager.getMainActivityIntentInternal(this);
                break;
            case LIBRARY:

                intent = ScheduleStartActivity.createScheduledIntent(this, appointmentId, origin);
                break;
            default:
                break;
        }
        if(intent != null) {
            // CLEAR_TOP brings the target back to the top when it is already in the task, removing
            // the scheduling screens stacked above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else finish();
    }

    /**
     * Event handler for tapping the schedule button.  Notifies the webservice (WPAPI) that the
     * user wishes to commit the given slot, and sends the comments from the EditText
     * to the WPAPI service.
     *
     * @param widget The schedule button which the user tapped.
     */
    public void schedulePressed(@SuppressWarnings("unused") View widget) {
        // Check to make sure the constraints have been met (comment has been given if necessary)
        if (!isSchedulable()) {
            showAlert(R.string.wp_slotreview_commentsrequired);
        } else {

            final CustomAsyncTask<String> scheduleTask = new CustomAsyncTask<>(this,
                    getString(R.string.wp_slotreview_scheduling),
                    new ResultCallback<String>() {
                        @Override
                        public void onFailure(ServerError error) {
                            handleServerError(error, false);
                        }

                        @Override
                        public void onSuccess(String response) throws Throwable {
                            // A new response object is parsed on each attempt. Success navigates
                            // away; a timeout or any other failure shows an alert and leaves this
                            // screen open for retry.
                            postResponse = new PostAppointmentResponse();
                            postResponse.parse(XmlParserUtil.createParser(response), "PostAppointmentInformation");

                            if (postResponse.isSuccess()) {
                                navigateAfterScheduling(postResponse.getAppointmentId());
                            } else {
                                if (postResponse.didTimeout()) {
                                    showAlert(R.string.wp_slotreview_didtimeout);
                                } else {
                                    showAlert(R.string.wp_slotreview_schedulefailed);
                                }
                            }
                        }
                    }
            );

            // Fire off the request
            scheduleTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            scheduleTask.executeRequest("scheduling/post", buildScheduleRequest(commentsField.getText().toString()), SessionStore.getLocalUserIndex());
        }
    }

    /**
     * Fires an Intent through which the user can call the phone number of the selected slot's department.
     *
     * @param widget The phone number which the user tapped.
     */
    public void phonePressed(View widget) {
        ActionBarUtil.hideKeyboard(widget);
        // This reads the first provider slot without checking whether the list is empty. The phone
        // views are shown only when showProviderDetails found at least one entry with a non-blank
        // phone number.
        Department dept = ((ProviderSlotEntry) slotReviewInfo.getProviderSlots().get(0)).getDepartment();
        AppLauncher.launchPhoneDialer(this, dept.getPhoneNumber());
    }

    /**
     * Fires an Intent through which the user can map the department that has the selected slot.
     *
     * @param widget The address for the department which the user tapped.
     */
    public void directionsPressed(View widget) {
        ActionBarUtil.hideKeyboard(widget);
        // Locate department selected
        if (slotReviewInfo.getProviderSlots() != null && !slotReviewInfo.getProviderSlots().isEmpty()) {
            Department department = ((ProviderSlotEntry) slotReviewInfo.getProviderSlots().get(0)).getDepartment();
            AppLauncher.launchMaps(this, department.getAddress().toString(), "for scheduling appointment", widget);
        }
    }

    /**
     * Updates any UI involved in showing the reason why the slot couldn't be scheduled (e.g. "slot already taken", etc.)
     */
    private void showSlotError() {
        // An error code that is not recognized shows the general scheduling failure message.
        int errorResId = R.string.wp_slotreview_schedulefailed;
        String errorCode = slotReviewInfo.getErrorCode();
        if (errorCode.equalsIgnoreCase("slottaken")) {
            errorResId = R.string.wp_slotreview_slottaken;
        } else if (errorCode.equalsIgnoreCase("duplicatevisit")) {
            errorResId = R.string.wp_slotreview_duplicatevisit;
        } else if (errorCode.equalsIgnoreCase("anotherappt")) {
            errorResId = R.string.wp_slotreview_anotherappt;
        }
        showAlert(errorResId);
    }

    /** Shows any provider instructions where appropriate. */
    private void showInstructions() {
        if (StringUtils.isNullOrWhiteSpace(slotReviewInfo.getInstructions())) {
            findViewById(R.id.SlotReview_InstructionsCard).setVisibility(View.GONE);
        } else {
            instructionsText.setText(slotReviewInfo.getInstructions());
        }
    }

    /** Shows the provider in the UI. */
    private void showProvider(Provider provider, ProviderImageView providerImageView) {
        AppLauncher.setTextOrHide(providerText, provider.getName());

        // Display the provider image
        if (ProviderImageView.hasPhoto(provider)) {
            providerImageView.setVisibility(View.VISIBLE);
            providerImageView.setProvider(provider, provider.getName());
        } else {
            providerImageView.setVisibility(View.GONE);
        }
    }

    /** Shows all relevant provider/department/location information in the UI. */
    private void showProviderDetails() {
        // With no provider slots, all detail rows are hidden, but the date, time and warnings are
        // still shown.
        if (slotReviewInfo.getProviderSlots() == null || slotReviewInfo.getProviderSlots().size() <= 0) {
            visitTypeText.setVisibility(View.GONE);
            departmentText.setVisibility(View.GONE);
            phoneText.setVisibility(View.GONE);
            phoneButton.setVisibility(View.GONE);
            directionsText.setVisibility(View.GONE);
            mapButton.setVisibility(View.GONE);
            providerText.setVisibility(View.GONE);
        } else {

            ProviderSlotEntry entry = (ProviderSlotEntry) slotReviewInfo.getProviderSlots().get(0);
            Department department = entry.getDepartment();
            Provider provider = entry.getProvider();

            // provider/visit type area
            String visitType = slotReviewInfo.getVisitType().getName();
            AppLauncher.setTextOrHide(visitTypeText, visitType);

            // department/address/directions area
            String departmentCallout = department.getName();
            AppLauncher.setTextOrHide(departmentText, departmentCallout);

            // The address's toString() is displayed, and the directions and map views are shown
            // only when that text is non-blank.
            String address = department.getAddress().toString();
            if (!StringUtils.isNullOrWhiteSpace(address)) {
                directionsText.setText(address);
                directionsText.setVisibility(View.VISIBLE);
                mapButton.setVisibility(View.VISIBLE);
            } else {
                directionsText.setVisibility(View.GONE);
                mapButton.setVisibility(View.GONE);
            }

            // Phone number area
            String phone = department.getPhoneNumber();
            if (!StringUtils.isNullOrWhiteSpace(phone)) {
                phoneText.setText(phone);
                phoneText.setVisibility(View.VISIBLE);
                phoneButton.setVisibility(View.VISIBLE);
            } else {
                phoneText.setVisibility(View.GONE);
                phoneButton.setVisibility(View.GONE);
            }

            // Provider image
            ProviderImageView providerImageView = findViewById(R.id.SlotReview_Providerphoto);

            // Without a provider, both the name and the photo are hidden. With a provider, the
            // photo still shows only if one is present.
            if (provider != null) {
                showProvider(provider, providerImageView);
            } else {
                providerText.setVisibility(View.GONE);
                providerImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Helper function to convert slot warnings into the corresponding UI text.
     *
     * @param warning The warning reference string recieved from the service.
     * @return The localized warning message, or the warning itself if it is not a known one.
     */
    private String localizeWarning(String warning) {
        // Warning codes are matched ignoring case. An unknown code is displayed as the raw string
        // from the service.
        String ret = warning;
        if (warning.equalsIgnoreCase("referralrequired")) {
            ret = getString(R.string.wp_slotreview_referralrequired);
        } else if (warning.equalsIgnoreCase("servicenotcovered")) {
            ret = getString(R.string.wp_slotreview_servicenotcovered);
        } else if (warning.equalsIgnoreCase("provoutofnetwork")) {
            ret = getString(R.string.wp_slotreview_provoutofnetwork);
        }
        return ret;
    }


    /**
     * Shows any warnings relevant to this appointment at the top of the window.
     */
    private void showWarnings() {
        // Warnings area
        if (!slotReviewInfo.getWarnings().isEmpty()) {
            StringBuilder b = new StringBuilder();
            for (String warning : slotReviewInfo.getWarnings()) {
                b.append(localizeWarning(warning));
                b.append("\n");
            }

            // Each warning goes on its own line. trim() removes the final newline before the text
            // is put into the warning template.
            warningsText.setText(String.format(getString(R.string.wp_slotreview_warning), b.toString().trim()));
        } else {
            warningsText.setVisibility(View.GONE);
        }
    }

    private void showDateTime() {
        // The date and time are shown only when both are present; otherwise the line is hidden.
        if(slotReviewInfo.getTime() != null && slotReviewInfo.getDate() != null) {
            // DateUtil.formatDate is called with a null first argument for both the date and the
            // time.
            String date = DateUtil.formatDate(null, slotReviewInfo.getDate(), DateUtil.DateFormatType.FULL);
            String time = DateUtil.formatDate(null, slotReviewInfo.getTime(), DateUtil.DateFormatType.TIME);
            dateTimeText.setText(getString(R.string.wp_slotreview_datetime, date, time));
        } else
            dateTimeText.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_sch_slot_review;
    }

    @Override
    protected Object getRetainedState() {
        // The loaded review data is retained across recreation, so it does not need to be fetched
        // again. restoreRetainedState reports success only when that data is not null.
        return slotReviewInfo;
    }

    @Override
    protected boolean restoreRetainedState(Object data) {
        slotReviewInfo = (SlotReviewInfo)data;
        return slotReviewInfo != null;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected boolean isDataLoaded() {
        // Data counts as loaded exactly when the parsed review info exists, which is the same rule
        // restoreRetainedState uses.
        return slotReviewInfo != null;
    }
}
