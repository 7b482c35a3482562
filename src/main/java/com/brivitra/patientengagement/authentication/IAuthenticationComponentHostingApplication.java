/*
 * Declares the calls the authentication component makes into the app that hosts it. The host is
 * found at run time by casting the object registered under the MyChartRef key, so these callbacks
 * reach the app only when that object implements this interface. Loads report through listeners
 * rather than return values. Each launch method is paired with a boolean can-launch check for the
 * same phonebook entry.
 */
package com.brivitra.patientengagement.authentication;

import android.content.Context;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.PatientAccess;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.util.List;

/**
 * What the app that hosts the authentication component does for it: its organizations, the
 * session once a login succeeds, and the account-management pages.
 */
public interface IAuthenticationComponentHostingApplication {
    /**
     * Hears when an organization's theme has loaded.
     */
    interface IThemeListener {
        void onThemeLoaded(IPETheme theme);
    }

    /**
     * The entries arrive in the listener, not as a return value, so callers must wait for it
     * before showing organizations.
     */
    void loadPhonebookEntries(Context context, OnWebServiceCompleteListener<List<IAuthenticationComponentAPI.IPhonebookEntry>> listener);

    IAuthenticationComponentAPI.IPhonebookEntry getCustomServerPhonebookEntry(Context context);

    /**
     * The theme is handed back through IThemeListener.onThemeLoaded, once it has loaded.
     */
    void loadThemeForServer(IAuthenticationComponentAPI.IPhonebookEntry server, boolean shouldFilterSurveyInvites, String tokenKey, IThemeListener listener);

    /**
     * Receives the server's raw AuthenticateResponse together with the entry and auth type used.
     * onLoginCompleted, by contrast, takes only a context.
     */
    void onInitialLoginCompleted(Context context, AuthenticateResponse authenticateResponse, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry,
                                 IAuthenticationComponentAPI.LoginRequest.AuthType authType);

    /**
     * Passes the list of PatientAccess records to the host.
     */
    void onPatientsLoaded(List<PatientAccess> patientAccesses);

    void onLoginCompleted(Context context);

    boolean isEULAAccepted(Context context);

    boolean shouldHideOrgSelection(Context context);

    boolean canLaunchSignUpWorkflow(IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry);

    void launchSignUpWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry);

    boolean canLaunchForgotUsernameWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry);

    void launchForgotUsernameWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry);

    boolean canLaunchForgotPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry);

    void launchForgotPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry);

    boolean canLaunchResetPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry);

    void launchResetPasswordWorkflow(Context context, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry);
}
