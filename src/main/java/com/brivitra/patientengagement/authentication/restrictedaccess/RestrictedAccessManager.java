package com.brivitra.patientengagement.authentication.restrictedaccess;

import android.content.Context;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.RestrictedAccessTokenType;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.SharedPrefs;

/**
 * The restricted-access tokens of this device, one per type, made and removed on the server of the
 * user who asked for them, and the session that a login with one opens.
 */
public final class RestrictedAccessManager {
    /**
     * Prefix of the stored key, one key per token type: this prefix followed by the type's value.
     */
    private static final String KEY_TOKEN = "RestrictedAccessToken.";

    private static RestrictedAccessSession currentSession;

    /**
     * The organization, user and patient of a restricted-access session.
     */
    public static final class RestrictedAccessSession {
        private final RestrictedAccessOrganization organization;
        private final RestrictedAccessPatient patient;

        RestrictedAccessSession(RestrictedAccessOrganization organization, RestrictedAccessPatient patient) {
            this.organization = organization;
            this.patient = patient;
        }

        public IPEOrganization getOrganization() {
            return organization;
        }

        /**
         * A new PatientContext on each call, with the same patient passed in both of the last two
         * places.
         */
        public PatientContext getPatientContext() {
            return new PatientContext(organization, patient, patient);
        }
    }

    private static final class CreateTokenResponse {
        @SerializedName("Token")
        String token;
        @SerializedName("Username")
        String username;
        @SerializedName("Expiration")
        long expiration;
    }

    private RestrictedAccessManager() {
    }

    /**
     * The device's token of the type, valid or not; null when there is none.
     */
    public static RestrictedAccessToken getToken(RestrictedAccessTokenType type) {
        // A stored token that Gson cannot read counts as none, though it stays stored.
        String json = SharedPrefs.getString(KEY_TOKEN + type.getValue(), null);
        try {
            return json == null ? null : new Gson().fromJson(json, RestrictedAccessToken.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Asks the user's server for a token of the type to the record of the user with the username,
     * and keeps it on the device in place of any other of that type.
     */
    public static void createToken(final Context context, final UserContext userContext, final RestrictedAccessTokenType type, final String username,
                                   final IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener listener) {
        // Goes through the user's session, so userContext and its user must not be null.
        WebService<CreateTokenResponse> service = request(userContext, "createtoken", CreateTokenResponse.class);
        service.addParameter("TokenType", type.getValue());
        service.addParameter("Username", username);
        service.addParameter("DeviceID", userContext.getUser().getDeviceId());
        service.setCompleteListener(response -> {
            // A response without a token is a failure, and the token already stored is left as it
            // was.
            if (response == null || StringUtils.isNullOrEmpty(response.token)) {
                listener.onTokenError(context.getString(R.string.wp_restricted_access_create_failed));
                return;
            }
            // The server identifier is the user's organization, which login later compares with
            // the entry name. The username stored is the one the server returns.
            store(type, new RestrictedAccessToken(response.token, type, userContext.getOrganization().getIdentifier(), response.username,
                    response.expiration));
            listener.onSuccess();
        });
        service.setErrorListener(exception -> listener.onTokenError(context.getString(R.string.wp_restricted_access_create_failed)));
        service.run();
    }

    /**
     * Keeps the device's token when it is valid and for the same organization and user; otherwise
     * makes a new one.
     */
    public static void recreateTokenIfNeeded(Context context, UserContext userContext, RestrictedAccessTokenType type, String username,
                                             IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener listener) {
        RestrictedAccessToken token = getToken(type);
        // All three must match. A token for another organization or user is replaced rather than
        // reused. A match calls onSuccess at once, with no request.
        if (token != null && token.isValid() && StringUtils.areEqual(token.getServerIdentifier(), userContext.getOrganization().getIdentifier())
                && StringUtils.areEqual(token.getUsername(), username)) {
            listener.onSuccess();
        } else {
            createToken(context, userContext, type, username, listener);
        }
    }

    public static void removeFromDevice(RestrictedAccessTokenType type) {
        SharedPrefs.remove(KEY_TOKEN + type.getValue());
    }

    /**
     * Removes the device's token of the type, and has the server of the user forget it.
     */
    public static void removeFromDeviceAndServer(RestrictedAccessTokenType type, UserContext userContext) {
        RestrictedAccessToken token = getToken(type);
        // Removed from the device first, so it is gone even when the server is never told.
        removeFromDevice(type);
        // Without a logged-in user the server is not told. Either way the caller hears nothing
        // back.
        if (token == null || userContext == null || userContext.getUser() == null) {
            return;
        }
        // The answer is not read.
        WebService<Object> service = request(userContext, "removetoken", Object.class);
        service.addParameter("Token", token.getToken());
        service.run();
    }

    /**
     * Opens a session to the record that the device's token of the type gives at the
     * organization, in place of any earlier one. A token that the server no longer accepts is
     * removed from the device.
     */
    public static void login(final Context context, final RestrictedAccessTokenType type, IAuthenticationComponentAPI.IPhonebookEntry entry,
                             final IPETheme theme, final IAuthenticationComponentAPI.IRestrictedAccessTokenLoginListener listener) {
        // Cleared before any check, so every login attempt, failed ones included, ends the earlier
        // session.
        currentSession = null;
        final RestrictedAccessToken token = getToken(type);
        // These checks fail without a request and leave the stored token in place. Only a refusal
        // by the server removes it.
        if (token == null || !token.isValid() || !(entry instanceof WebServer)
                || !StringUtils.areEqual(token.getServerIdentifier(), entry.getEntryName())) {
            listener.onLoginError(context.getString(R.string.wp_restricted_access_no_token));
            return;
        }
        final WebServer server = (WebServer) entry;
        // No authorization header here: the token itself is the credential.
        WebService<RestrictedAccessLoginResponse> service = new WebService<>(true);
        service.setUrl(server.getUrl() + "api_2021/restrictedaccess/login");
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        service.setRequestProcessor(new JsonRequestProcessor());
        service.setResponseProcessor(new MyChartJsonResponseProcessor<>(RestrictedAccessLoginResponse.class));
        service.addParameter("Token", token.getToken());
        service.addParameter("TokenType", type.getValue());
        service.setCompleteListener(response -> {
            // A missing response or any other status removes the token. A network error, handled
            // below, keeps it for another try.
            if (response == null || !RestrictedAccessLoginResponse.SUCCESS.equals(response.status)) {
                removeFromDevice(type);
                listener.onLoginError(context.getString(R.string.wp_restricted_access_token_refused));
                return;
            }
            // The organization offers only the features the server listed for this session.
            RestrictedAccessOrganization organization = new RestrictedAccessOrganization(server, theme, response.supportedFeatures);
            currentSession = new RestrictedAccessSession(organization, new RestrictedAccessPatient(server, organization, response));
            listener.onLoginSuccess(currentSession.getPatientContext());
        });
        service.setErrorListener(exception -> listener.onLoginError(context.getString(R.string.wp_restricted_access_login_failed)));
        service.run();
    }

    /**
     * The session that the last login with a token opened, until it is cleared.
     */
    public static RestrictedAccessSession getCurrentSession() {
        return currentSession;
    }

    public static void clearCurrentSession() {
        currentSession = null;
    }

    private static void store(RestrictedAccessTokenType type, RestrictedAccessToken token) {
        SharedPrefs.putString(KEY_TOKEN + type.getValue(), new Gson().toJson(token));
    }

    /**
     * A call of the user's session to "{web services}_2021/restrictedaccess/{service}".
     */
    private static <T> WebService<T> request(UserContext userContext, String service, Class<T> answer) {
        WebService<T> request = new WebService<>(false);
        request.setUrl(userContext.getUser().getWebServiceUrl(UrlType.Interconnect) + "_2021/restrictedaccess/" + service);
        request.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        // The user's session token authorizes the call.
        request.setAuthorizationHeader("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
        request.setRequestProcessor(new JsonRequestProcessor());
        request.setResponseProcessor(new MyChartJsonResponseProcessor<>(answer));
        return request;
    }
}
