/*
 * Adapts the component interface to the static RestrictedAccessManager. Each token and session
 * method is a one-line call into that manager, so token storage, server calls and listener
 * callbacks all happen there, and its state is shared by every instance of this class. The
 * login-screen choice reads a flag from the MyChartManager, which must be initialized at app
 * start. The two-factor members give fixed answers: false, null, or an immediate error to the
 * caller's error listener. Callers must handle those answers.
 */
package com.brivitra.patientengagement.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.login.OrganizationLoginActivity;
import com.brivitra.patientengagement.authentication.restrictedaccess.RestrictedAccessManager;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.LoginActivity;

/**
 * The authentication component: which screen logs the user in, and the restricted-access tokens
 * that open one record without a login. It has no two-factor screens: it offers no two-factor
 * opt-in or onboarding.
 */
public class AuthenticationComponentAPI implements IAuthenticationComponentAPI {

    /**
     * The component's own login screen, an organization's branded page, when the app's setting
     * asks for the new login; the app's login screen otherwise.
     */
    @Override
    public Class<? extends Activity> getClassForLogin() {
        // The flag is read on every call, so a change to the setting applies the next time a
        // caller asks for the login class.
        return MyChartManager.getMyChartManager().shouldUseNewLogin() ? OrganizationLoginActivity.class : LoginActivity.class;
    }

    @Override
    public boolean hasRestrictedAccessToken(RestrictedAccessTokenType tokenType, String serverIdentifier) {
        // A token of this type may be absent, so the null check below comes first.
        IRestrictedAccessToken token = RestrictedAccessManager.getToken(tokenType);
        // True only when a token is stored, it has a server identifier, and that identifier equals
        // the argument. A null token or identifier gives false rather than throwing, and so does a
        // null serverIdentifier, because String.equals(null) is false.
        return token != null && token.getServerIdentifier() != null && token.getServerIdentifier().equals(serverIdentifier);
    }

    @Override
    public void recreateRestrictedAccessTokenIfNeeded(Context context, UserContext userContext, RestrictedAccessTokenType tokenType, String username,
                                                      ICreateRestrictedAccessTokenListener listener) {
        // The manager decides whether a new token is needed. The listener hears the outcome from
        // it, not from this class.
        RestrictedAccessManager.recreateTokenIfNeeded(context, userContext, tokenType, username, listener);
    }

    @Override
    public IRestrictedAccessToken getRestrictedAccessToken(RestrictedAccessTokenType tokenType) {
        // Can be null when no token of the type is stored, as the null check in
        // hasRestrictedAccessToken allows.
        return RestrictedAccessManager.getToken(tokenType);
    }

    @Override
    public void createRestrictedAccessToken(Context context, UserContext userContext, RestrictedAccessTokenType tokenType, String username,
                                            ICreateRestrictedAccessTokenListener listener) {
        RestrictedAccessManager.createToken(context, userContext, tokenType, username, listener);
    }

    @Override
    public void removeRestrictedAccessTokenFromDevice(RestrictedAccessTokenType tokenType) {
        // Clears only the device copy. Use removeRestrictedAccessTokenFromDeviceAndServer when the
        // server must also forget the token, which takes the user context for that call.
        RestrictedAccessManager.removeFromDevice(tokenType);
    }

    @Override
    public void removeRestrictedAccessTokenFromDeviceAndServer(RestrictedAccessTokenType tokenType, UserContext userContext) {
        RestrictedAccessManager.removeFromDeviceAndServer(tokenType, userContext);
    }

    @Override
    public void loginWithRestrictedAccessToken(Context context, RestrictedAccessTokenType tokenType, IPhonebookEntry phonebookEntry, IPETheme theme,
                                               IRestrictedAccessTokenLoginListener listener) {
        RestrictedAccessManager.login(context, tokenType, phonebookEntry, theme, listener);
    }

    @Override
    public boolean hasCurrentRestrictedAccessSession() {
        // The session is the manager's current one, so this answer changes after
        // clearCurrentRestrictedAccessSession or a login.
        return RestrictedAccessManager.getCurrentSession() != null;
    }

    @Override
    public void clearCurrentRestrictedAccessSession() {
        RestrictedAccessManager.clearCurrentSession();
    }

    @Override
    public IPEOrganization getCurrentRestrictedAccessOrganization() {
        RestrictedAccessManager.RestrictedAccessSession session = RestrictedAccessManager.getCurrentSession();
        // Without a current session the answer is null, so callers get null both for no session
        // and for a session with no organization.
        return session == null ? null : session.getOrganization();
    }

    /**
     * False: the component has no two-factor opt-in.
     */
    @Override
    public boolean supportsTwoFactorOptIn(UserContext userContext) {
        return false;
    }

    /**
     * Null: the component has no two-factor onboarding.
     */
    @Override
    public Fragment getFragmentForTwoFactorOnboarding(UserContext userContext) {
        return null;
    }

    /**
     * Null: the component has no two-factor opt-in.
     */
    @Override
    public Fragment getFragmentForTwoFactorOptIn(UserContext userContext, ITwoFactorInformation twoFactorInformation) {
        return null;
    }

    /**
     * Fails: the component does not read two-factor settings.
     */
    @Override
    public void loadTwoFactorInformation(UserContext userContext, OnWebServiceCompleteListener<ITwoFactorInformation> listener,
                                         OnWebServiceErrorListener errorListener) {
        // Calls the error listener at once on the calling thread, never the complete listener,
        // with WebUnknownError and a null third argument. A null errorListener here throws
        // NullPointerException.
        errorListener.onWebServiceError(new WebServiceFailedException(WebServiceExceptionType.WebUnknownError,
                "two-factor settings are not offered by this app", null));
    }

    /**
     * Null: the component has no two-factor screens.
     */
    @Override
    public Intent getIntentForTwoFactorAuthentication(Context context, UserContext currentUser, String[] methodOptions,
                                                      boolean isCancelOnBackPressedAllowed, String forgerySessionId, String challengeToken) {
        return null;
    }

    /**
     * Null: the component has no two-factor screens.
     */
    @Override
    public Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, ITwoFactorInformation twoFactorInformation) {
        return null;
    }
}
