/*
 * Shows one test result's details. loadData reads the launch extras and picks a request path by
 * the H2G_ENABLED feature: an XML request in the 2017 service namespace, or a GET in the 2011
 * namespace. The parsed TestResultDetail is stored in a field, and onDataLoaded then either places
 * a web view fragment for the "labdetail" page in the root container or builds native sections
 * into contentLayout. While native sections are shown, scroll changes drive a sticky header that
 * mirrors the section at the top edge, and header taps scroll to their section. The activity also
 * hosts component fragments, opens compose flows and writes a scan to a user-chosen file when
 * result 733 returns.
 */
package epic.mychart.android.library.testresults;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentHostHelper;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.TestDetailResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.testresults.sections.TestResultGroupSection;
import epic.mychart.android.library.testresults.sections.TestResultSection;
import epic.mychart.android.library.testresults.callbacks.TestResultDetailCallbacks;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionStickyHeader;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ActionBarUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.NotificationUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An Activity that is used for displaying the details of a test result
 */

public class TestResultDetailActivity extends TitledMyChartActivity implements TestResultDetailCallbacks, ViewTreeObserver.OnScrollChangedListener, IComponentHost, IRemoteOrganizationSupport {
    /**
     * Parsed detail for the shown result, set by either load callback or by restoreRetainedState.
     * It is read by onDataLoaded, openCompose and the section builder, and stays null until one of
     * those runs.
     */
    private TestResultDetail testResultDetail;

    /**
     * Query-parameter name whose value, parsed as a boolean, overrides the encryption flag that an
     * orderid parameter sets.
     */
    private static String orderIdEncryptedExtraKey = "isOrderIdEncrypted";
    /**
     * Public so other code can match the order id parameter name; loadData compares it against
     * each query parameter ignoring case.
     */
    public static String orderIdExtraKey = "orderid";

    private View loadingContainer;
    private NestedScrollView scrollView;
    private LinearLayout contentLayout;

    private TestResultDetailSectionStickyHeader stickyHeader;
    /**
     * Sections built by populateSections, in display order. Stays null until native rendering
     * happens, which findSectionAtScrollY checks before iterating.
     */
    private List<TestResultSection> sections;
    /**
     * Section the sticky header is bound to, or null while it is hidden. It lets
     * updateStickyHeader skip rebinding and lets a tap on the sticky header resolve to a section.
     */
    private TestResultSection currentStickySection;

    /**
     * Optional alternate endpoint taken from the launch extras and passed to both request paths
     * and to the section factory.
     */
    private String overrideUri;
    private PatientContext patientContext;
    private EncounterContext encounterContext;
    private String activityTitle;
    private TestScan testScan;
    /**
     * Read from the logencountercsn extra; the encounter identifier and UCI are put in the 2017
     * request only when this is true.
     */
    private boolean logEncounterCsn;

    @Override
    protected int getLayoutId() {
        return R.layout.wp_tes_test_detail;
    }

    @Override
    protected void saveState(Bundle outState) {}

    @Override
    protected void restoreState(Bundle savedInstanceState) {}

    /**
     * Falls back to the test results feature name when the activityTitle extra is absent or blank.
     * The scroll listener registered at the end feeds onScrollChanged, which drives the sticky
     * header.
     */
    @Override
    protected void setupViews() {
        if (getIntent().getExtras() != null) {
            activityTitle = getIntent().getExtras().getString("activityTitle");
        }
        if (StringUtils.isNullOrWhiteSpace(activityTitle)) {
            activityTitle = BaseFeatureType.TEST_RESULTS_LIST.getName(this);
        }
        setTitle(activityTitle);

        ViewGroup root = findViewById(R.id.wp_testdetail_root);
        IPETheme theme = ContextProvider.getCurrentTheme();
        if(root != null) {
            root.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // Only root is null-checked; the views looked up here are dereferenced directly, so the
        // layout from getLayoutId has to provide them.
        loadingContainer = findViewById(R.id.Loading_Container);
        scrollView = findViewById(R.id.wp_testdetail_scrollview);
        contentLayout = findViewById(R.id.wp_testdetail_content_linearlayout);
        stickyHeader = findViewById(R.id.wp_testdetail_stickyheader);

        stickyHeader.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        // Header taps come back to this activity through onSectionHeaderTapped.
        stickyHeader.setListener(this);

        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
    }

    /**
     * Takes back the detail object kept across a configuration change and returns true when one
     * was present, which also makes isDataLoaded true. A null object leaves hasDetailData
     * unchanged.
     */
    @Override
    protected boolean restoreRetainedState(Object detailObject) {
        testResultDetail = (TestResultDetail) detailObject;
        if (testResultDetail !=  null) {
            hasDetailData = true;
        }
        return hasDetailData;
    }

    @Override
    protected Object getRetainedState() {
        return testResultDetail;
    }

    /**
     * Needs testResultDetail loaded. An external organization without remote messaging opens the
     * compose screen with the detail attached. Every other case builds a medical-advice deep link
     * with a formatted subject and runs it with the SwitchPersonContext option, adding the
     * organization id as RemoteOrgId when the organization is external.
     */
    @Override
    public void openCompose() {
        if(testResultDetail.getOrganization().isExternal() && !testResultDetail.usesRemoteMessaging()) {
            Intent action = ComposeActivity.newTestResultIntent(this, testResultDetail);
            startActivity(action);
        } else {
            HashMap<String, String> extras = new HashMap<>();
            String composeSubject = String.format(getString(R.string.wp_testdetail_composesubject), testResultDetail.getName());
            extras.put("subject", composeSubject);
            extras.put("fromActivity", Integer.toString(2));
            Map<DeepLinkParam, Object> remoteDeepLinkParams = new HashMap<>();
            if (testResultDetail.getOrganization().isExternal()) {
                final String remoteOrgId = testResultDetail.getOrganization().getOrganizationId();
                remoteDeepLinkParams.put(DeepLinkParam.RemoteOrgId, remoteOrgId);
            }
            Set<DeepLinkOption> deepLinkOptions = new HashSet<>();
            deepLinkOptions.add(DeepLinkOption.SwitchPersonContext);
            String deepLink = DeepLinkManager.buildDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.MEDICAL_ADVICE, extras);
            DeepLinkManager.executeDeepLinkUrlWithParamsAndOptions(this, deepLink, remoteDeepLinkParams, deepLinkOptions);
        }
    }

    /**
     * Acts only on request 733 with RESULT_OK. The returned URI is opened for writing and the
     * bytes of the scan stored by setTestScan are written to it. Without a URI, a scan or its file
     * data, nothing happens.
     */
    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
        super.onActivityResultReceived(requestCode, resultCode, data);
        if (requestCode == 733 && resultCode == Activity.RESULT_OK) {
            Uri uri = (data == null)? null: data.getData();
            if (uri != null && testScan != null && testScan.getFileData() != null) {
                try {
                    // Only FileNotFoundException from opening the descriptor is caught; it shows
                    // the error toast in place of the success toast and notification.
                    ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(uri, "w");
                    DeviceUtil.writeToFileDescriptor(fileDescriptor, testScan.getFileData());
                    ToastUtil.makeText(this, R.string.wp_file_download_success_message, Toast.LENGTH_SHORT).show();

                    // Tapping the notification opens the system downloads view.
                    Intent viewDownloadsSystemFileActivity = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                    NotificationUtil.showNotification(this, getString(R.string.app_name), getString(R.string.wp_file_download_success_message), 50001, viewDownloadsSystemFileActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                } catch (FileNotFoundException ignored) {
                    ToastUtil.makeText(this, R.string.wp_file_download_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Both navigation methods ignore the navigation type, and the second also ignores the shared
     * elements; each opens the fragment in a new ComponentActivity.
     */
    @Override
    public void navigateToFragment(Fragment fragment, NavigationType navigationType) {
        Intent intent = ComponentActivity.makeIntent(this, fragment);
        startActivity(intent);
    }

    @Override
    public void navigateWithSharedElements(Fragment fragment, NavigationType navigationType, Pair<View, String>[] transitionViews) {
        Intent intent = ComponentActivity.makeIntent(this, fragment);
        startActivity(intent);
    }

    /**
     * Does nothing when no organization context exists; otherwise shows the text in an alert
     * dialog fragment.
     */
    @Override
    public void showAlert(String text) {
        OrganizationContext context = ContextProvider.getInstance().getOrganizationContext();
        if (context == null) { return; }

        AlertUtil.AlertDialogFragment fragment = AlertUtil.makeAlert(this, context, null, text, Boolean.TRUE);
        fragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Keeps the scan that a later 733 result writes to the chosen file; each call replaces the
     * previous scan.
     */
    @Override
    public void setTestScan(TestScan scan) {
        testScan = scan;
    }

    /**
     * Both web-service handlers return false and take no other action.
     */
    @Override
    public boolean handleWebServiceError(WebServiceFailedException e) {
        return false;
    }

    @Override
    public boolean handleWebServiceFailure(WebServiceFailedException e) {
        return false;
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    /**
     * No-op when the activity has no action bar.
     */
    @Override
    public void setNavigationVisible(boolean visible) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(visible);
        }
    }

    @Override
    public void setToolbarTitle(int id) {
        setTitle(id);
    }

    @Override
    public boolean isInForeground() {
        return ComponentHostHelper.isInForeground(this);
    }

    @Override
    public void setLoading(boolean active) {
        ComponentHostHelper.setLoading(this, active);
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        ComponentHostHelper.setToolbarVisible(this, visible);
    }

    @Override
    public void clearBackStack() {
        ComponentHostHelper.clearBackStack(this);
    }

    /**
     * Runs pending fragment transactions immediately and reports whether any were executed.
     */
    @Override
    public boolean hasPendingNavigation() {
        return getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Reports detailsFailed, which only the native branch of onDataLoaded sets; the web branch
     * leaves it false.
     */
    @Override
    protected boolean isDataDisplayed() {
        return detailsFailed;
    }

    /**
     * True once a retained detail was restored or a network load succeeded.
     */
    @Override
    protected boolean isDataLoaded() {
        return hasDetailData || detailLoaded;
    }

    /**
     * Expects the intent to carry extras, since the bundle is used without a check. The id from
     * the extras may be replaced by deep-link query parameters before the request is built.
     */
    @Override
    public void loadData() {
        Bundle bundle = getIntent().getExtras();

        String id = bundle.getString("id");
        overrideUri = bundle.getString("overrideUri");

        String h2g_org_id;
        boolean isIdEncrypted = false;
        OrganizationInfo organizationInfo = bundle.getParcelable("fromOrganization");
        final String testResultName = bundle.getString("testResultName");
        patientContext = bundle.getParcelable("patientContext");
        encounterContext = bundle.getParcelable("encounterContext");

        logEncounterCsn = bundle.getBoolean("logencountercsn");
        // Empty strings are sent when encounter logging is off or no encounter context was passed.
        String nowEncounterCsn = "";
        String nowEncounterUci = "";

        if (logEncounterCsn && encounterContext != null) {
            nowEncounterCsn = encounterContext.getEncounter().getIdentifier();
            nowEncounterUci = encounterContext.getEncounter().getUci();
        }

        // An orderid parameter replaces the id and marks it encrypted, isOrderIdEncrypted
        // overrides that mark, and h2g_org_id names the organization for the request when no
        // fromOrganization is given. When names repeat, the last one wins; e.g. orderid=X with
        // isOrderIdEncrypted=false sends X marked unencrypted.
        if (getIntent() != null && getIntent().hasExtra("queryparameters")) {
            h2g_org_id = null;
            ArrayList<epic.mychart.android.library.webapp.Parameter> params = getIntent().getParcelableArrayListExtra("queryparameters");
            String encryptedString = null;
            for (epic.mychart.android.library.webapp.Parameter p : params) {
                if (p.getName().equalsIgnoreCase(TestResultDetailActivity.orderIdExtraKey)) {
                    id = p.getValue();
                    isIdEncrypted = true;
                }
                if (p.getName().equalsIgnoreCase(TestResultDetailActivity.orderIdEncryptedExtraKey)) {
                    encryptedString = p.getValue();
                }
                if (p.getName().equalsIgnoreCase("h2g_org_id")) {
                    h2g_org_id = p.getValue();
                }
            }

            if(encryptedString != null) {
                // Boolean.valueOf is true only for "true" in any case, so any other text, such as
                // "yes", turns the encrypted flag off.
                isIdEncrypted = Boolean.valueOf(encryptedString);
            }
        } else {
            h2g_org_id = null;
        }

        // The 2017 path posts an XML request and parses the detail from XML embedded in the
        // response. The else branch uses the 2011 GET, which deserializes TestResultDetail
        // directly.
        if (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            CustomAsyncTask asyncTask = new CustomAsyncTask<>(this, new ResultCallback<TestDetailResponse>() {
                @Override
                public void onFailure(ServerError serverError) {
                    // Alerts are refreshed before the error is shown, on both failure paths.
                    AlertManager.getInstance().refreshAlerts(TestResultDetailActivity.this, SessionStore.getCurrentPerson());
                    handleServerError(serverError, true);
                }

                @Override
                public void onSuccess(TestDetailResponse response) {
                    // A blank detail XML ends the load with an alert whose wording depends on who
                    // is viewing; nothing is rendered.
                    if (StringUtils.isNullOrWhiteSpace(response.getDetailXml())){
                        showOrgDetailsUnavailableAlert(organizationInfo, testResultName);
                        return;
                    }

                    // The TestDetail element of the embedded XML is parsed into the field,
                    // replacing any earlier detail.
                    testResultDetail = XmlParserUtil.parse(response.getDetailXml(), "TestDetail", TestResultDetail.class);
                    // A server-side error flag shows its message, or a default text when that is
                    // blank, and returns before any rendering.
                    if(testResultDetail.hasError()) {
                        String messageText = StringUtils.isNullOrWhiteSpace(testResultDetail.getErrorMessage()) ? getBaseContext().getString(R.string.wp_testdetail_no_details) : testResultDetail.getErrorMessage();
                        showAlert(messageText, getBaseContext().getString(R.string.wp_alert_title_details_not_available), true);
                        return;
                    }
                    // The organization from the extras replaces the parsed one, so onDataLoaded
                    // and openCompose use the caller's organization.
                    if(organizationInfo != null){
                        testResultDetail.setOrganization(organizationInfo);
                    }

                    // Load the content if it isn't loaded yet
                    detailLoaded = true;
                    // isDataDisplayed reports detailsFailed, which becomes true only after the native
                    // rendering below. This keeps the sections from being added twice.
                    if(!isDataDisplayed()) {
                        onDataLoaded();
                    }

                    AlertManager.getInstance().refreshAlerts(TestResultDetailActivity.this, SessionStore.getCurrentPerson());
                    // Encounter activity is logged only on this path, and only when the component
                    // API is registered.
                    if (encounterContext != null) {
                        IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                        if (componentAPI != null) {
                            componentAPI.logEncounterActivity(TestResultDetailActivity.this, encounterContext, "WB_RESULTS");
                        }
                    }
                }
            });
            // IOException here comes from building or sending the request; it is reported through
            // handleServerError as an API error.
            try {
                asyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
                asyncTask.setShowProgress(false);
                asyncTask.setResultClass(TestDetailResponse.class);
                String requestXml = buildTestDetailRequest(id, organizationInfo, h2g_org_id, isIdEncrypted, nowEncounterCsn, nowEncounterUci);
                asyncTask.executeRequest("testDetail", requestXml, SessionStore.getLocalUserIndex(), overrideUri);
            } catch (IOException e) {
                ServerError error = new ServerError();
                error.setException(e);
                handleServerError(error, true);
            }
        } else {
            CustomAsyncTask asyncTask = new CustomAsyncTask<>(this, new ResultCallback<TestResultDetail>() {
                @Override
                public void onFailure(ServerError serverError) {
                    AlertManager.getInstance().refreshAlerts(TestResultDetailActivity.this, SessionStore.getCurrentPerson());
                    handleServerError(serverError, true);
                }

                @Override
                public void onSuccess(TestResultDetail testResultDetail) {
                    // The callback parameter shadows the field, hence the qualified assignment.
                    TestResultDetailActivity.this.testResultDetail = testResultDetail;

                    // Load the content if it isn't loaded yet
                    detailLoaded = true;
                    if (!isDataDisplayed()) {
                        onDataLoaded();
                    }

                    AlertManager.getInstance().refreshAlerts(TestResultDetailActivity.this, SessionStore.getCurrentPerson());
                }
            });
            asyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            asyncTask.setShowProgress(false);
            // The id is the single path argument; organization, encryption and encounter values
            // are not sent on this path.
            asyncTask.executeGet("testDetail", new String[]{id}, TestResultDetail.class, "TestDetail", overrideUri);
        }
    }

    /**
     * The web page is used only for a non-external organization with web detail enabled on both
     * the detail and the session; every other case renders native sections.
     */
    @Override
    protected void onDataLoaded() {
        boolean shouldLoadWebView = !testResultDetail.getOrganization().isExternal() &&
                testResultDetail.isWebDetailEnabled() && SessionStore.isMyChartWebEnabled();
        if (shouldLoadWebView) {
            UserContext userContext = SessionStore.getUserContext();
            // Without a user context nothing is shown, the loading container stays visible and
            // detailsFailed stays false.
            if(userContext == null) return;

            ArrayList<Parameter> parameters = new ArrayList<>();
            try {
                // The encrypted order id is URL-encoded before being passed as the eorderid
                // parameter.
                parameters.add(new Parameter("eorderid", URLEncoder.encode(testResultDetail.getEncryptedOrderId(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run; if it did, nothing would be shown.
                return;
            }
            MyChartWebArgs args = new MyChartWebArgs(userContext, patientContext, "labdetail", parameters);
            MyChartWebViewFragment myChartWebViewFragment = MyChartWebViewFragment.newInstance(args, null, null, MyChartWebViewFragment.ButtonStyle.NONE);

            FragmentTransaction addFragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The fragment goes into the root container; native sections are not built in this
            // branch.
            addFragmentTransaction.replace(R.id.wp_testdetail_root, myChartWebViewFragment);
            addFragmentTransaction.commit();
        } else {
            // Show test result details directly on the activity (no web frag)
            showDetailsWithoutWeb();
            // Set after rendering so that later isDataDisplayed checks skip reloading.
            detailsFailed = true;
        }
    }

    /**
     * HTTP 500 and an OutOfMemoryError cause get their own alerts; anything else, including a null
     * error, goes to the superclass. The exception class is compared exactly, so a subclass of
     * OutOfMemoryError also falls through.
     */
    @Override
    public void handleServerError(ServerError error, boolean isApiError) {
        if(error != null && error.getStatusCode() == 500) {
            showAlert(R.string.wp_testdetail_no_details, R.string.wp_alert_title_details_not_available, isApiError);
        } else if(error != null && error.getException() != null && error.getException().getClass().equals(OutOfMemoryError.class)) {
            showAlert(R.string.wp_test_results_outofmemory_error, R.string.wp_alert_title_details_not_available, isApiError);
        } else {
            super.handleServerError(error, isApiError);
        }
    }

    private void showOrgDetailsUnavailableAlert(OrganizationInfo organizationInfo, String testResultName) {
        // Index -1 with a patient user means the user is viewing their own record. Every other case
        // uses the proxy wording, which includes the person's nickname.
        if (SessionStore.getUser().isPatient() && SessionStore.getLocalUserIndex() == -1) {
            // Own-record wording names the organization and result when an organization name is
            // present, and uses a generic message otherwise.
            if(organizationInfo != null && !StringUtils.isNullOrWhiteSpace(organizationInfo.getOrganizationName())) {
                showAlert(getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_org, organizationInfo.getOrganizationName(), testResultName),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available), true, false);
            } else {
                showAlert(getString(R.string.wp_alert_message_test_details_not_available), getString(R.string.wp_alert_title_details_not_available), true, false);
            }
        } else {
            // Proxy wording needs both an organization name and a test name for the specific
            // message; otherwise only the current person's nickname is filled in.
            if (organizationInfo != null && !StringUtils.isNullOrWhiteSpace(organizationInfo.getOrganizationName()) && !StringUtils.isNullOrWhiteSpace(testResultName)) {
                showAlert(getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_org_proxy, organizationInfo.getOrganizationName(), SessionStore.getCurrentPerson().getNickname(), testResultName),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available), true, false);
            } else {
                showAlert(getBaseContext().getString(R.string.wp_alert_message_test_details_not_available_proxy, SessionStore.getCurrentPerson().getNickname()),
                        getBaseContext().getString(R.string.wp_alert_title_details_not_available), true, false);
            }
        }
    }

    /**
     * Replaces the sections list with the factory output and appends each section's view in order;
     * a null detail leaves the list and layout untouched.
     */
    private void populateSections(TestResultDetail testResultDetail) {
        if (testResultDetail ==  null) {
            return;
        }

        sections = TestResultDetailFactory.createSections(testResultDetail, this, this, this, overrideUri, patientContext);
        for (TestResultSection section : sections) {
            addSection(section);
        }
    }

    /**
     * A section that produces no view is left out of the layout.
     */
    private void addSection(TestResultSection section) {
        View view = section.createView(this);
        if (view == null) {
            return;
        }

        // Before appending, the current last child gets 8dp bottom padding, so every section but
        // the last is spaced from the next; with three sections the first two get it. The other
        // padding sides of that child become zero.
        int childCount = contentLayout.getChildCount();
        if (childCount > 0) {
            contentLayout.getChildAt(childCount - 1).setPadding(
                    0,
                    0,
                    0,
                    (int)UiUtil.convertDpToPixels(this, 8.0F));
        }

        contentLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Hides the loading container before the native sections are added.
     */
    private void showDetailsWithoutWeb() {
        loadingContainer.setVisibility(View.GONE);
        populateSections(testResultDetail);
    }

    /**
     * Builds the GetTestDetailsRequest body. Organization values come from organizationInfo if
     * present, else from h2g_org_id treated as external with no cached data, else an empty id
     * marked internal; e.g. no organization and h2g_org_id "A" gives OrganizationID A, IsExternal
     * true, loadCachedH2GData false.
     */
    private String buildTestDetailRequest(String detailId, OrganizationInfo organizationInfo, String h2g_org_id, boolean isIdEncrypted, String nowEncounterCsn, String nowEncounterUci)
            throws IOException {
        XmlRequestBuilder builder = new XmlRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);

        builder.startDocument();
        builder.startElement("GetTestDetailsRequest");

        builder.addElement("TestDetailID", detailId);

        if (organizationInfo != null) {
            builder.addElement("OrganizationID", organizationInfo.getOrganizationId());
            builder.addElement("IsExternal", String.valueOf(organizationInfo.isExternal()));
            // Cached data is requested only for the Dxr link type.
            builder.addElement("loadCachedH2GData", Boolean.toString(organizationInfo.getLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr));
        } else if(!StringUtils.isNullOrWhiteSpace(h2g_org_id)) {
            builder.addElement("OrganizationID", h2g_org_id);
            builder.addElement("IsExternal", "true");
            builder.addElement("loadCachedH2GData", "false");
        } else {
            builder.addElement("OrganizationID", "");
            builder.addElement("IsExternal", "false");
            builder.addElement("loadCachedH2GData", "false");
        }

        builder.addElement("IsTestDetailIDEncrypted", Boolean.toString(isIdEncrypted));
        builder.addElement("NowEncounterCSN", nowEncounterCsn);
        builder.addElement("NowEncounterUCI", nowEncounterUci);

        builder.endElement("GetTestDetailsRequest");
        builder.endDocument();

        return builder.toString();
    }

    /**
     * @param view  The header being tapped
     * @return  The {@link TestResultSection} associated with the header being tapped
     */
    private TestResultSection findSectionForHeader(View view) {
        // The sticky header shows the current sticky section.
        if (view instanceof TestResultDetailSectionStickyHeader) {
            return currentStickySection;
        }

        // The header being tapped on might be a section header, so we'll iterate over existing sections and match it.
        if (view instanceof TestResultDetailSectionHeader) {
            TestResultDetailSectionHeader header = (TestResultDetailSectionHeader)view;
            for (TestResultSection section : sections) {
                if (!section.hasHeader() || !section.matchesHeader(header)) {
                    continue;
                }

                return section;
            }
        }

        return null;
    }

    /**
     * Scrolls so the section view's top aligns with the top of the scroll view, using the view's
     * current layout position.
     */
    private void scrollToSection(TestResultSection section) {
        scrollView.smoothScrollTo(0, section.getSectionView().getTop());
    }

    @Override
    public void onSectionHeaderTapped(View view) {
        TestResultSection section = findSectionForHeader(view);
        if (section == null) {
            // Taps that match no section are ignored.
            return;
        }
        scrollToSection(section);
    }

    /**
     * Runs on each scroll change. The section spanning the current offset drives the sticky header
     * when it has a header; otherwise the sticky header is hidden.
     */
    @Override
    public void onScrollChanged() {
        int scrollY = scrollView.getScrollY();
        TestResultSection section = findSectionAtScrollY(scrollY);
        if (section == null || !section.hasHeader()) {
            hideStickyHeader();
        } else {
            updateStickyForSection(section);
        }
    }

    /**
     * Returns the first section whose view spans scrollY, top inclusive and bottom exclusive: a
     * view from 0 to 400 matches offsets 0 to 399, and 400 falls to the next view.
     */
    private TestResultSection findSectionAtScrollY(int scrollY) {
        if (sections == null) {
            return null;
        }

        for (TestResultSection section : sections) {
            View header = section.getSectionView();
            if (header.getTop() <= scrollY && header.getBottom() > scrollY) {
                return section;
            }
        }

        return null;
    }

    /**
     * Binds the header text first, then decides visibility. The header is hidden when the section
     * has no content layout or when more content remains than the sticky header's height;
     * otherwise it shows and is pushed up as the section's bottom nears the top.
     */
    private void updateStickyForSection(TestResultSection section) {
        updateStickyHeader(section);

        LinearLayout contentView = section.getContentLayout();
        if (contentView == null) {
            hideStickyHeader();
            return;
        }

        View header = section.getSectionView();
        // Distance from the top of the viewport to the bottom of the section view.
        int visibleOnScreenHeight = header.getBottom() - scrollView.getScrollY();
        int stickyHeaderHeight = getStickyHeaderHeight();

        // what's the height of the scrollable left area that's obscured by sticky header?
        int laysBelowStickyHeader = contentView.getHeight() - (header.getHeight() - visibleOnScreenHeight);
        // Example: a section view 600 px tall with content 500 px, its bottom at 1000, and a
        // sticky header of 100 px. At scrollY 700, visible height is 300 and 200 px remain, more
        // than 100, so the header is hidden. At 900 the remainder is 0 and visible height 100, so
        // it shows at offset 0. At 950 it shows shifted up by 50.
        if (laysBelowStickyHeader > stickyHeaderHeight) {
            hideStickyHeader();
            return;
        }

        if (visibleOnScreenHeight < stickyHeaderHeight) {
            setStickyHeaderOffset(stickyHeaderHeight - visibleOnScreenHeight);
        } else {
            setStickyHeaderOffset(0);
        }

        stickyHeader.setVisibility(View.VISIBLE);
    }

    /**
     * Also shifts the header up by its own height and clears currentStickySection, so the next
     * section shown is rebound.
     */
    private void hideStickyHeader() {
        stickyHeader.setVisibility(View.GONE);
        setStickyHeaderOffset(stickyHeader.getHeight());
        currentStickySection = null;
    }

    /**
     * The identity check avoids rebinding on every scroll event; group sections also pass their
     * group info to the header.
     */
    private void updateStickyHeader(TestResultSection section) {
        if (section == currentStickySection) {
            return;
        }

        if (section instanceof TestResultGroupSection) {
            TestResultGroupSection groupSection = (TestResultGroupSection)section;
            stickyHeader.setGroupHeader(groupSection.getHeaderTitle(this), groupSection.getGroupInfo(), groupSection.getHeaderInfo());
        } else {
            stickyHeader.setHeader(section.getHeaderTitle(this), section.getHeaderInfo());
        }

        currentStickySection = section;
    }

    private int getStickyHeaderHeight() {
       return stickyHeader.getHeight();
    }

    /**
     * Turns a positive offset into a negative top margin, moving the header up by that many
     * pixels; zero or negative input resets the margin to 0. For example, 30 gives a top margin of
     * -30. The cast requires the header's parent to be a CoordinatorLayout.
     */
    private void setStickyHeaderOffset(int offset) {
        if (offset > 0) {
            offset = -offset;
        } else {
            offset = 0;
        }

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)stickyHeader.getLayoutParams();
        layoutParams.setMargins(0, offset, 0, 0);
        stickyHeader.setLayoutParams(layoutParams);
    }

    /**
     * hasDetailData marks a restored retained detail, detailLoaded a successful network load, and
     * detailsFailed that native sections were rendered. saveState stores none of them.
     */
    private boolean hasDetailData;
    private boolean detailsFailed;
    private boolean detailLoaded;

    /**
     * Returns null for an empty id or when the LABDETAILS security point is missing for csnIndex,
     * so callers must check the result. Only the id extra is set; the other extras loadData reads
     * stay absent.
     */
    public static Intent createIntent(Context context, int csnIndex, String id){
        if(StringUtils.isNullOrEmpty(id)){
            return null;
        }

        if(!SessionStore.hasSecurityPoint("LABDETAILS", csnIndex)){
            return null;
        }

        Intent intent = new Intent(context, TestResultDetailActivity.class);
        intent.putExtra("id", id);
        return intent;
    }

    /**
     * Passes createIntent's null result through and adds the encounter only when both the intent
     * and the encounter are non-null.
     */
    public static Intent createIntentWithEncounter(Context context, int csnIndex, String id, EncounterContext encounterContext) {
        Intent intent = createIntent(context, csnIndex, id);
        if (intent != null && encounterContext != null) {
            intent.putExtra("encounterContext", encounterContext);
        }
        return intent;
    }

    /**
     * A true featureFlag skips the security-point check, but the empty-id check still applies.
     * overrideUri is put in the extras even when null.
     */
    public static Intent createIntentWithOverride(Context context, int csnIndex, String id, String overrideUri, boolean featureFlag){
        if(StringUtils.isNullOrEmpty(id)){
            return null;
        }

        if(!featureFlag && !SessionStore.hasSecurityPoint("LABDETAILS", csnIndex)){
            return null;
        }

        Intent intent = new Intent(context, TestResultDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("overrideUri", overrideUri);
        return intent;
    }
}
