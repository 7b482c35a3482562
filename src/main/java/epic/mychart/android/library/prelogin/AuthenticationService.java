/*
 * Runs a login and the steps around it. authenticate sends the XML request; only when the server
 * answers Success does it store the session through SessionStore and then load the user's patient
 * accesses, and its listener hears Success only after both. The login methods for activities wrap
 * authenticate. They save the username when asked, send the user through the terms screen when the
 * session has pending terms, and report to an IWPOnLoginListener activity through result intents
 * that carry a LoginResult by its name. Other helpers load branding and terms, accept terms, and
 * wait for push registration.
 */
package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.Status;
import com.brivitra.patientengagement.authentication.login.models.PatientAccess;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.authentication.IWPOnLoginListener;
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.general.MyChartBrandingConfiguration;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.AppVersion;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResultCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.TokenUtil;
import epic.mychart.android.library.utilities.XmlRequestBuilder;

import java.io.IOException;
import java.util.Arrays;

import java.util.Collections;

/**
 * Logging in to the organization's server and readying the session that results.
 */
public final class AuthenticationService {
    /**
     * Extra key of the result intent; its value is the LoginResult name as text.
     */
    private static final String EXTRA_LOGIN_RESULT = "AuthenticationService#LoginResult";

    /**
     * How a login ended.
     */
    public enum LoginResult {
        Success,
        Failed,
        LoginServerError,
        AppVersionTooLow,
        PasswordExpired,
        MaxAttemptsExceededCanResetPassword,
        AccountLocked,
        TermsConditionsDeclined,
        TermsConditionsLoadFailed,
        UserCanceled,
        SecondaryLoginPasswordChanged,
        SecondaryLoginInvalidAuthToken,
        SecondaryLoginDeviceNotFound,
        SecondaryLoginDeviceInActive,
        SecondaryLoginPasswordExpired,
        SecondaryLoginUnknownError;

        /**
         * The result that the authentication component's status stands for.
         */
        public static LoginResult fromNewAuth(Status status) {
            // The status maps to the constant of the same name, for example a status named
            // PasswordExpired gives PasswordExpired. A null status, or a name this enum lacks,
            // gives LoginServerError.
            if (status == null) {
                return LoginServerError;
            }
            try {
                return valueOf(status.name());
            } catch (IllegalArgumentException e) {
                return LoginServerError;
            }
        }

        public String getErrorTitle(Context context) {
            return context.getString(R.string.wp_login_alert_title);
        }

        public String getErrorMessage(Context context) {
            // Success and UserCanceled give an empty message. LoginServerError and
            // TermsConditionsLoadFailed, which are not listed, fall to the server error text.
            switch (this) {
                case Success:
                case UserCanceled:
                    return "";
                case Failed:
                    return context.getString(R.string.wp_login_alert_failed);
                case AppVersionTooLow:
                    return context.getString(R.string.wp_login_alert_appversiontoolow);
                case PasswordExpired:
                case SecondaryLoginPasswordExpired:
                    return context.getString(R.string.wp_login_alert_passwordexpired);
                case AccountLocked:
                case MaxAttemptsExceededCanResetPassword:
                    return context.getString(R.string.wp_login_alert_accountlocked);
                case TermsConditionsDeclined:
                    return context.getString(R.string.wp_login_alert_termsdeclined);
                case SecondaryLoginPasswordChanged:
                case SecondaryLoginInvalidAuthToken:
                case SecondaryLoginDeviceNotFound:
                case SecondaryLoginDeviceInActive:
                case SecondaryLoginUnknownError:
                    return context.getString(R.string.wp_login_alert_secondarylogin);
                default:
                    return context.getString(R.string.wp_login_alert_servererror);
            }
        }
    }

    /**
     * Hears how a login ended; on success the session is stored and its patients are loaded.
     */
    public interface LoginListener {
        void onLoginFinished(LoginResult result);
    }

    public interface TermsConditionsCallback {
        void onLoaded(TermsConditions termsConditions);

        void onFailed();
    }

    public interface RequestCallback {
        void onFailed();

        void onSucceeded();
    }

    private AuthenticationService() {
    }

    /**
     * The result intent that carries how a login ended.
     */
    public static Intent getResultIntent(LoginResult result) {
        Intent intent = new Intent();
        // A null result is written as LoginServerError, so every intent made here carries a name.
        intent.putExtra(EXTRA_LOGIN_RESULT, result == null ? LoginResult.LoginServerError.name() : result.name());
        return intent;
    }

    /**
     * How the login ended, from its result intent; a server error when the intent does not say.
     */
    public static LoginResult getLoginResult(Intent intent) {
        // A null intent, a missing extra or a name that is no constant all read as
        // LoginServerError.
        String name = intent == null ? null : intent.getStringExtra(EXTRA_LOGIN_RESULT);
        try {
            return name == null ? LoginResult.LoginServerError : LoginResult.valueOf(name);
        } catch (IllegalArgumentException e) {
            return LoginResult.LoginServerError;
        }
    }

    /**
     * Makes the organization logged in to the session's server.
     */
    public static void initializeServer(Context context, WebServer server) {
        // A null server leaves the session's server as it was.
        if (server != null) {
            SessionStore.setServer(context, server);
        }
    }

    /**
     * Puts the organization and its logged-in user in the context provider, so that the user's
     * context exists before the patients are loaded.
     */
    public static void initializeUser(WebServer server, AuthenticateResponse user) {
        // Nothing is added unless both are given; the user goes in as a one-item list.
        if (server != null && user != null) {
            ContextProvider.getInstance().addOrganization(server);
            ContextProvider.getInstance().setUsers(server, Collections.singletonList(user));
        }
    }

    /**
     * The work that follows every login: the session's upkeep starts.
     */
    public static void runPostLoginTasks() {
        epic.mychart.android.library.maintenance.AppMaintenance.start();
    }

    /**
     * Loads the branding that the login response names for the organization's affiliate, and
     * gives it to the session's organization.
     */
    public static void loadAffiliateBranding() {
        AuthenticateResponse user = SessionStore.getUser();
        String url = user == null ? null : user.getMyChartBrandingConfigurationUrl();
        // Without a user or a branding URL no request is made.
        if (StringUtils.isNullOrEmpty(url)) {
            return;
        }
        WebService<MyChartBrandingConfiguration> service = new WebService<>(false);
        service.setUrl(url);
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        service.setRequestProcessor(new GetRequestProcessor());
        service.setResponseProcessor(new MyChartJsonResponseProcessor<>(MyChartBrandingConfiguration.class));
        service.setCompleteListener(configuration -> {
            // Only a non-null configuration is applied. It goes to the session, and also to the
            // session's server when there is one.
            if (configuration != null) {
                SessionStore.setBrandingConfiguration(configuration);
                WebServer server = SessionStore.getServer();
                if (server != null) {
                    server.setBrandingConfiguration(configuration);
                }
            }
        });
        service.run();
    }

    /**
     * Logs the user in to the organization with the secret of the given kind (a password, an SSO
     * token or this device's secondary-login secret), stores the session and loads the user's
     * patients.
     */
    public static void authenticate(final Context context, final WebServer server, String username, String secret,
                                    final IAuthenticationComponentAPI.LoginRequest.AuthType authType, final LoginListener listener) {
        // server must not be null; its URL is set before the request is built.
        MyChartManager.setServerUrl(server.getUrl());
        String body;
        try {
            XmlRequestBuilder builder = new XmlRequestBuilder(CustomAsyncTask.Namespace.MyChart_2019_Service);
            builder.startDocument();
            builder.startElement("AuthenticateRequest");
            builder.addElement("Username", username);
            builder.addElement("Password", secret);
            // TOKEN sends "Token" and DEVICE_TOKEN sends "DeviceToken"; any other type, null
            // included, sends "Password".
            builder.addElement("AuthType", authType == IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN ? "Token"
                    : authType == IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN ? "DeviceToken" : "Password");
            builder.addElement("AppVersion", AppVersion.getVersion());
            builder.endElement("AuthenticateRequest");
            builder.endDocument();
            body = builder.toString();
        } catch (IOException e) {
            // When the request body can't be built, nothing is sent and the listener hears
            // LoginServerError at once.
            listener.onLoginFinished(LoginResult.LoginServerError);
            return;
        }
        CustomAsyncTask<AuthenticateResponse> task = new CustomAsyncTask<>(context, new ResultCallback<AuthenticateResponse>() {
            @Override
            public void onSuccess(AuthenticateResponse response) {
                // A null response counts as a server error, and any result other than Success is
                // passed on unchanged. Only Success stores the session, and the listener waits for
                // the patients before hearing anything.
                if (response == null) {
                    listener.onLoginFinished(LoginResult.LoginServerError);
                } else if (response.getLoginResult() != LoginResult.Success) {
                    listener.onLoginFinished(response.getLoginResult());
                } else {
                    SessionStore.storeLoginSession(context, response, server, authType);
                    loadPatients(listener);
                }
            }

            @Override
            public void onFailure(ServerError error) {
                listener.onLoginFinished(LoginResult.LoginServerError);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
        task.setResultClass(AuthenticateResponse.class);
        // Sent with user index -1, while the requests made after login pass
        // SessionStore.getLocalUserIndex().
        task.executeRequest("authenticate", body, -1);
    }

    /**
     * Runs only after storeLoginSession, so the request is made within the new session.
     */
    private static void loadPatients(final LoginListener listener) {
        WebService<PatientAccess[]> service = new WebService<>(false);
        service.setUrl(MyChartManager.getUrlForWebServices() + "_2019/getPatientAccess");
        service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        service.setAuthorizationHeader("MyChart " + TokenUtil.getMyChartToken());
        service.setRequestProcessor(new GetRequestProcessor());
        service.setResponseProcessor(new MyChartJsonResponseProcessor<>(PatientAccess[].class));
        service.setCompleteListener(patients -> {
            // The patients are stored before the listener hears Success, so its handler can read
            // them.
            SessionStore.setPatientAccesses(Arrays.asList(patients));
            listener.onLoginFinished(LoginResult.Success);
        });
        // Any error loading the patients ends the login with LoginServerError.
        service.setErrorListener(exception -> listener.onLoginFinished(LoginResult.LoginServerError));
        service.run();
    }

    /**
     * Loads the terms to accept, or the proxy disclaimer when only that is new.
     */
    public static void loadTermsConditions(boolean disclaimer, final TermsConditionsCallback callback) {
        CustomAsyncTask<TermsConditions> task = new CustomAsyncTask<>(new ResultCallback<TermsConditions>() {
            @Override
            public void onSuccess(TermsConditions result) {
                // A null result counts as a failure, the same as a server error.
                if (result == null) {
                    callback.onFailed();
                } else {
                    callback.onLoaded(result);
                }
            }

            @Override
            public void onFailure(ServerError error) {
                callback.onFailed();
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
        // The disclaimer flag goes in the query string as "true" or "false".
        task.executeGet("termsConditions", null, TermsConditions.class, "TermsConditions",
                MyChartManager.getUrlForWebServices() + "_2011/termsConditions?disclaimer=" + disclaimer);
    }

    /**
     * Tells the server that the user accepts the terms.
     */
    public static void acceptTerms(final RequestCallback callback) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onSucceeded();
            }

            @Override
            public void onFailure(ServerError error) {
                callback.onFailed();
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
        // The request has an empty body. Any reply counts as success, and its content is not read.
        task.executeRequest("acceptTerms", "", SessionStore.getLocalUserIndex());
    }

    /**
     * Logs in with the user's password; the screen hears the result as {@link IWPOnLoginListener}
     * (RESULT_OK, else RESULT_CANCELED with {@link #getResultIntent}), after the terms are accepted
     * when the server asks for that.
     */
    public static void login(Activity activity, String username, String password, WebServer server, int requestCode) {
        // Password logins always save the username on success.
        login(activity, server, username, password, IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD, requestCode, true);
    }

    /**
     * Logs in with a token that an SSO page gave; the username is kept only if saveUserInfo.
     */
    public static void loginWithToken(Activity activity, String username, String token, WebServer server, int requestCode, boolean saveUserInfo) {
        // A token login saves the username only when saveUserInfo is true.
        login(activity, server, username, token, IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN, requestCode, saveUserInfo);
    }

    /**
     * Logs in with the secret that this device keeps for the organization (its passcode or
     * biometric key).
     */
    public static void loginWithSecondaryMethod(Activity activity, String username, String secret, WebServer server,
                                                LoginActivity.SecondaryLoginMethod method, int requestCode) {
        // Sent as a DEVICE_TOKEN login, and the username is saved on success.
        login(activity, server, username, secret, IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN, requestCode, true);
    }

    private static void login(final Activity activity, final WebServer server, final String username, String secret,
                              IAuthenticationComponentAPI.LoginRequest.AuthType authType, final int requestCode, final boolean saveUsername) {
        authenticate(activity, server, username, secret, authType, result -> {
            // On success the username is saved first, then the login goes on to terms or to
            // RESULT_OK; any other result is reported as RESULT_CANCELED with the result intent.
            if (result == LoginResult.Success) {
                if (saveUsername) {
                    server.saveUsername(username);
                }
                continueLogin(activity, requestCode);
            } else {
                deliver(activity, requestCode, Activity.RESULT_CANCELED, getResultIntent(result));
            }
        });
    }

    /**
     * Goes on from a successful login: the terms to accept first when the server asks for that,
     * then the screen hears RESULT_OK as {@link IWPOnLoginListener}.
     */
    public static void continueLogin(Activity activity, int requestCode) {
        if (SessionStore.getTermsConditions() != TermsConditionsEnum.NONE) {
            // The receiver is registered before the terms screen starts, so its finishing
            // broadcast can't arrive unheard.
            awaitTerms(activity, requestCode);
            activity.startActivityForResult(new Intent(activity, TermsConditionsActivity.class), requestCode);
        } else {
            deliver(activity, requestCode, Activity.RESULT_OK, getResultIntent(LoginResult.Success));
        }
    }

    /**
     * Once the terms are accepted the login is complete; declining them ends it with the terms
     * screen's own result.
     */
    private static void awaitTerms(final Activity activity, final int requestCode) {
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver removes itself on the first broadcast. Only a finished terms
                // workflow delivers RESULT_OK; otherwise the terms screen's own result comes back
                // through startActivityForResult.
                broadcasts.unregisterReceiver(this);
                if (intent.getBooleanExtra("termsConditionsWorkflowComplete", false)) {
                    deliver(activity, requestCode, Activity.RESULT_OK, getResultIntent(LoginResult.Success));
                }
            }
        }, new IntentFilter("termsConditionsFinished"));
    }

    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        // An activity that does not implement the listener is told nothing.
        if (activity instanceof IWPOnLoginListener) {
            ((IWPOnLoginListener) activity).onActivityResult(requestCode, resultCode, data, null);
        }
    }

    /**
     * Waits for the device's push registration with the new session to finish, for at most two
     * seconds, then calls back once.
     */
    public static void waitForPushRegistration(Activity activity, final PushNotificationDeepLinkLoader.DeepLinkCallback callback) {
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        // A one-element array serves as a flag that the receiver and the timer can both change, so
        // the callback runs once, whichever of them comes first.
        final boolean[] done = new boolean[1];
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }

            void finish() {
                if (!done[0]) {
                    done[0] = true;
                    // Unregistering on the first call means a late broadcast is not heard, and the
                    // flag keeps the timer from unregistering a second time.
                    broadcasts.unregisterReceiver(this);
                    callback.onDeepLinkResolved(null, null);
                }
            }
        };
        broadcasts.registerReceiver(receiver, new IntentFilter("WPRegistrationComplete"));
        // After 2000 ms the timer calls onReceive with a null intent, which is safe because
        // onReceive never reads the intent.
        new Handler(Looper.getMainLooper()).postDelayed(() -> receiver.onReceive(activity, null), 2000);
    }
}
