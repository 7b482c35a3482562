/*
 * Shows the terms screen after sign-in and reports the user's choice back. loadData requests
 * either the full terms or only the proxy disclaimer, depending on the session's terms state. When
 * they arrive, the session maintenance and timeout monitors start, the patient list placeholder is
 * filled in and the text is rendered in a WebView. Accepting sends the acceptance, waits for push
 * registration and finishes with success, while declining, going back or a load or server failure
 * finish with a failure result. Every outcome goes through finishWithResult, which sends a local
 * termsConditionsFinished broadcast and sets the activity result.
 */
package epic.mychart.android.library.prelogin;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.general.PatientNameFormatter;
import epic.mychart.android.library.maintenance.AppMaintenance;
import epic.mychart.android.library.session.TimeoutManager;
import epic.mychart.android.library.pushnotifications.PushNotificationDetails;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.List;

/**
 * Activity to display MyChart Terms and Conditions AKA: EULA
 *
 */
public class TermsConditionsActivity extends PreLoginMyChartActivity {

    /**
     * Loaded terms with the patient list already substituted; kept across configuration changes
     * through getRetainedState.
     */
    private TermsConditions termsConditions;

    /**
     * True when the terms came back from retained state, which makes isDataLoaded true and skips a
     * second fetch.
     */
    private boolean restoredFromState;

    /**
     * Indicates the terms and conditions were loaded from the web server.
     */
    private boolean termsLoaded;

    /**
     * Indicates whether the session monitors are stopped when this activity is destroyed (not for a
     * configuration change, after which the restored screen does not load the terms again).
     */
    private boolean cleanupOnDestroy = true;


    /**
     * Caching is disabled for this screen.
     *
     * @return False.
     */
    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    /**
     * Only the updated-terms and disclaimer-only states produce an alert; any other state returns
     * an empty message, and onCreate then shows nothing.
     */
    private String getAlertMessage() {
        TermsConditionsEnum tce = SessionStore.getTermsConditions();

        switch (tce) {
            case UPDATEDTERMS:
                return getString(R.string.wp_login_updatedtermsconditionsalert);
            case PROXYDISCLAIMERONLY:
                return CustomStrings.getString(this, CustomStrings.StringType.GRANTED_PATIENT_ACCESS);
            default:
                return "";
        }
    }

    /**
     * Builds a bold, HTML-escaped name list with the primary separator between names and the
     * general "and" word before the last one. A proxy user's first entry is left out: for patients
     * A, B, C a non-proxy user gets A, separator, B, "and" C, and a proxy user gets B "and" C. The
     * length check keeps a leading separator off when entry 0 is skipped.
     */
    private String insertPatientList(String text){
        List<PatientAccess> patients = SessionStore.getPatientAccesses();
        StringBuilder patientList = new StringBuilder();
        int numPatients = patients.size();
        for (int i = 0; i < numPatients; ++i) {
            if(patientList.length() > 0)
            {
                if (i == (numPatients - 1))
                {
                    patientList.append(" " + getString(R.string.wp_general_and) + " ");
                }
                else
                {
                    patientList.append(CustomStrings.getString(this, CustomStrings.StringType.LIST_SEPARATOR_PRIMARY));
                }
            }

            if ((i == 0 && !SessionStore.getUser().isProxyUser()) || i > 0) {
                patientList.append("<b>").append(getPatientAccessHtml(patients.get(i))).append("</b>");
            }
        }
        // \Q and \E make replaceAll match the placeholder literally instead of reading its
        // characters as regex syntax.
        String searchString = "\\Q@MYCHART@PATIENTLIST@\\E";
        text = text.replaceAll(searchString, patientList.toString());
        return text;
    }

    private String getPatientAccessHtml(PatientAccess patient) {
        // Names are escaped because they go into HTML; proxy access entries use the full formatter
        // and other entries the short form.
        if (patient.isProxyAccess()) {
            return Html.escapeHtml(PatientNameFormatter.format(this, patient, false));
        } else {
            return Html.escapeHtml(PatientNameFormatter.formatShort(patient));
        }
    }

    private void loadTerms(boolean disclaimer) {
        AuthenticationService.loadTermsConditions(disclaimer, new AuthenticationService.TermsConditionsCallback() {
            @Override
            public void onLoaded(TermsConditions termsConditions) {
                // The session monitors start only once terms arrive; onDestroy stops them unless
                // acceptance succeeded or the configuration is changing.
                AppMaintenance.start();
                TimeoutManager.start();

                TermsConditionsActivity.this.termsConditions = termsConditions;

                //Substitute the patient list placeholder with this user's patient list
                String text = insertPatientList(termsConditions.getText());
                termsConditions.setText(text);

                onDataLoaded();

                // The flag is set after onDataLoaded, so isDataLoaded stays false while the
                // content is being rendered.
                termsLoaded = true;
            }

            @Override
            public void onFailed() {
                // A failed load closes the screen with TermsConditionsLoadFailed, so listeners get
                // a failure result instead of an empty page.
                finishWithResult(false, AuthenticationService.LoginResult.TermsConditionsLoadFailed);
            }
        });
    }

    private void finishWithResult(boolean isSuccess, AuthenticationService.LoginResult loginResult) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent;
        // Success uses a bare intent and failure uses the result intent built for the given login
        // result; both then get the same action and completion extra.
        if (isSuccess) {
            intent = new Intent();
        } else {
            intent = AuthenticationService.getResultIntent(loginResult);
        }
        intent.setAction("termsConditionsFinished");
        intent.putExtra("termsConditionsWorkflowComplete", isSuccess);

        // Listeners get the outcome through this local broadcast as well as through the activity
        // result set below.
        broadcastManager.sendBroadcast(intent);

        dismissProgressDialog();

        if (isSuccess) {
            // 10000 is the success result code; every failure reports RESULT_CANCELED with the
            // same intent.
            this.setResult(10000, intent);
        } else {
            this.setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

            @Override
            protected void onDataLoaded() {
        // loadDataWithBaseURL shows the text as it is (no URL decoding), so a bare % stays as it is.
        String termsText = termsConditions.getText();
        WebView termsTextView = (WebView) findViewById(R.id.TermsConditions_Text);
        // Null-checked, so a layout without the WebView just skips rendering.
        if (termsTextView != null) {
            termsTextView.loadDataWithBaseURL(null, StringUtils.formatHtmlForWebView(getApplicationContext(), termsText), "text/html", "UTF-8", null);
        }
    }

    @Override
    protected void saveState(Bundle bundle) {
    }

    @Override
    protected void restoreState(Bundle b) {
    }

    @Override
    protected Object getRetainedState() {
        // Terms are handed over on a configuration change and come back in restoreRetainedState.
        return this.termsConditions;
    }

    @Override
    protected boolean restoreRetainedState(Object retainedState) {
        // A null retained object leaves restoredFromState as it was, so the terms are fetched
        // again.
        if (retainedState != null) {
            termsConditions = (TermsConditions) retainedState;
            restoredFromState = true;
        }

        return restoredFromState;
    }

    @Override
    protected boolean isDataLoaded() {
        // Content counts as loaded when restored from retained state, so loadData does not fetch
        // the terms again after a configuration change.
        return restoredFromState || termsLoaded;
    }

            @Override
            protected void loadData() {
        // Records the signed-in account as the last account before the terms request is sent.
        AppPreferences.setLastAccount(SessionStore.getUser().getAccountId(), null);

        // Proxy-disclaimer-only sessions ask for just the disclaimer; every other state requests
        // the full terms.
        boolean disclaimer = SessionStore.getTermsConditions() == TermsConditionsEnum.PROXYDISCLAIMERONLY;
        loadTerms(disclaimer);
    }

    @Override
    protected void setupViews() {
        Button acceptButton = (Button) findViewById(R.id.TermsConditions_Accept);
        acceptButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The progress dialog stays up until finishWithResult dismisses it, on both the
                // failure and the success path.
                showProgressDialog(getString(R.string.wp_loadingdialog_general));

                AuthenticationService.acceptTerms(new AuthenticationService.RequestCallback() {
                    @Override
                    public void onFailed() {
                        finishWithResult(false, AuthenticationService.LoginResult.LoginServerError);
                    }

                    @Override
                    public void onSucceeded() {
                        // Acceptance finishes only once push registration reports back through
                        // this callback; until then the dialog remains.
                        AuthenticationService.waitForPushRegistration(TermsConditionsActivity.this, new PushNotificationDeepLinkLoader.DeepLinkCallback() {
                            @Override
                            public void onDeepLinkResolved(PushNotificationDetails pushNotificationDetails, IDeepLink deepLink) {
                                // Cleared before finishing so that onDestroy leaves the
                                // maintenance and timeout monitors running for the signed-in
                                // session.
                                cleanupOnDestroy = false;
                                finishWithResult(true, null);
                            }
                        });
                    }
                });
            }
        });

        Button declineButton = (Button) findViewById(R.id.TermsConditions_Decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // The decline is audited before the session is cleared.
                AppLauncher.logAudit(new AuditLogItem(AuditLogItem.LogType.DeclineTermsAndConditions, AuditLogItem.CommandActionType.Put, "", true));

                AppLauncher.clearSession();
                finishWithResult(false, AuthenticationService.LoginResult.TermsConditionsDeclined);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes, since Android takes the result
        // when the activity finishes.
        finishWithResult(false, AuthenticationService.LoginResult.UserCanceled);
        super.onBackPressed();
    }

    /**
     * Sets the content view to <code>wp_terms_conditions</code> and shows the alert message
     * for the current terms state.
     *
     * @param savedInstanceState The Bundle containing the activity's previously saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_terms_conditions);
        // The alert shows only when the activity is not finishing and AppLauncher.restoreState
        // returns false for this start.
        if (!isFinishing() && !AppLauncher.restoreState(savedInstanceState, this)) {
            String message = getAlertMessage();
            if (!StringUtils.isNullOrEmpty(message)) {
                showAlert(message, "", false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Paired with the start calls in the success callback of loadTerms; a decline, a back
        // press or a failure reaches this stop, and so does a final destroy before the terms ever
        // loaded.
        if (cleanupOnDestroy && !isChangingConfigurations()) {
            AppMaintenance.stop();
            TimeoutManager.stop();
        }
    }
}
