package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * Logs in from an organization's login screen, through the app's own login to its server.
 */
public final class LoginHelper {
    /**
     * Sent as a local broadcast when a login from a login screen has ended; the result is in
     * {@link #EXTRA_LOGIN_RESULT} (a name of {@link AuthenticationService.LoginResult}) and the
     * organization in {@link #EXTRA_ORGANIZATION_ID}.
     */
    public static final String LOGIN_BROADCAST_ACTION = "com.brivitra.patientengagement.authentication.LOGIN_FINISHED";
    /**
     * Receivers read the result and organization by these keys, so the strings must match on both
     * sides.
     */
    public static final String EXTRA_LOGIN_RESULT = "LoginHelper.LoginResult";
    public static final String EXTRA_ORGANIZATION_ID = "LoginHelper.OrganizationId";

    private LoginHelper() {
    }

    /**
     * Logs the user in to the login screen's organization with the password. The organization
     * keeps the username when the user asked it to remember it and the login succeeded.
     */
    public static void login(final OrganizationLogin organizationLogin, final String username, String password, final boolean rememberUsername) {
        final Context context = MyChartManager.applicationContext;
        final IAuthenticationComponentAPI.IPhonebookEntry entry = organizationLogin.getPhonebookEntry();
        // Recorded before the type check, so even an attempt that ends at once counts as a
        // username-password attempt.
        organizationLogin.setLastAttemptType(OrganizationLogin.LoginAttemptType.UsernamePassword);
        // Only a WebServer can be authenticated. Any other entry, null included, ends at once with
        // LoginServerError and no request is made.
        if (!(entry instanceof WebServer)) {
            finish(context, entry, AuthenticationService.LoginResult.LoginServerError);
            return;
        }
        // Set before the request, whatever its outcome.
        entry.setSaveUsernameEnabled(rememberUsername);
        AuthenticationService.authenticate(context, (WebServer) entry, username, password,
                IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD, result -> {
                    // Only a successful login saves the username. A failed one leaves the entry's
                    // username as it was.
                    if (result == AuthenticationService.LoginResult.Success) {
                        entry.saveUsername(username);
                    }
                    finish(context, entry, result);
                });
    }

    private static void finish(Context context, IAuthenticationComponentAPI.IPhonebookEntry entry, AuthenticationService.LoginResult result) {
        Intent intent = new Intent(LOGIN_BROADCAST_ACTION);
        intent.putExtra(EXTRA_LOGIN_RESULT, result.name());
        // The entry is null when the type check failed on a null entry; the broadcast then carries
        // no organization.
        intent.putExtra(EXTRA_ORGANIZATION_ID, entry == null ? null : entry.getEntryName());
        // A local broadcast: only receivers within this app hear it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
