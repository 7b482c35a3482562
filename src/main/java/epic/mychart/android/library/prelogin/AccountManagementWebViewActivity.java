package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customactivities.TitledWebViewActivity;

/**
 * The organization's web page for managing an account before login: signing up, recovering a
 * username or password, resetting a password.
 */
public class AccountManagementWebViewActivity extends TitledWebViewActivity {
    /**
     * The account pages an organization may offer.
     */
    public enum AcctManagementType {
        ResetPassword,
        ResetPasswordOnMaxPasswordAttemptsExceeded,
        PasswordRecovery,
        UsernameRecovery,
        SignUp
    }

    /**
     * The page of that kind of the organization, or null when it offers none.
     */
    public static Intent makeIntent(Context context, WebServer server, AcctManagementType type) {
        String url;
        // The default branch covers ResetPassword, ResetPasswordOnMaxPasswordAttemptsExceeded and
        // PasswordRecovery, which all use the password recovery page.
        switch (type) {
            case UsernameRecovery:
                url = server.getUsernameRecoveryUrl();
                break;
            case SignUp:
                url = server.getSignupUrl();
                break;
            default:
                url = server.getPasswordRecoveryUrl();
        }
        if (StringUtils.isNullOrEmpty(url)) {
            return null;
        }
        // A url containing "://" is used as it is. Otherwise it is appended to the server's url by
        // plain concatenation, with no separator added.
        Intent intent = createIntent(context, server.getUrl() == null || url.contains("://") ? url : server.getUrl() + url, null);
        // createIntent may give null, and then so does this method.
        return intent == null ? null : intent.setClass(context, AccountManagementWebViewActivity.class);
    }
}
