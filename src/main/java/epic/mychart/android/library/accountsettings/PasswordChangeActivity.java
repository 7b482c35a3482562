/*
 * setupViews wires the fields and shows the expiry message when the activity was started with
 * PasswordExpiryRef. save first checks the new password against its confirmation without asking
 * the server. It then posts changePassword with both passwords through DeviceRegistrar and picks a
 * message from the answer's Status element. The button stays disabled while the request runs and
 * is enabled again whatever the outcome.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.utilities.ResultCallback;

/**
 * Changes the user's password: the current one, and the new one typed twice.
 */
public class PasswordChangeActivity extends TitledMyChartActivity {
    private static final String EXTRA_TYPE = ".accountsettings.PasswordChangeActivity#TYPE";

    private EditText currentField;
    private EditText newField;
    private EditText confirmField;
    private TextView messageText;
    private View saveButton;

    /**
     * Why the password is changed: the user asked to, or it expired and must be changed before the
     * app can be used.
     */
    public enum PasswordChangeType {
        PasswordReset,
        PasswordExpiryRef
    }

    public static Intent createIntent(Context context, PasswordChangeType type) {
        Intent intent = new Intent(context, PasswordChangeActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_act_password_change;
    }

    @Override
    protected void setupViews() {
        setTitle(R.string.wp_password_change_title);
        messageText = findViewById(R.id.wp_password_change_message);
        // The == check works because a deserialized enum is the same constant. Without the extra
        // the value is null, so no message is set here.
        if (getIntent().getSerializableExtra(EXTRA_TYPE) == PasswordChangeType.PasswordExpiryRef) {
            messageText.setText(R.string.wp_password_change_expired);
            messageText.setVisibility(View.VISIBLE);
        }
        currentField = findViewById(R.id.wp_password_change_current);
        newField = findViewById(R.id.wp_password_change_new);
        confirmField = findViewById(R.id.wp_password_change_confirm);
        saveButton = findViewById(R.id.wp_password_change_button);
        saveButton.setOnClickListener(v -> save());
    }

    @Override
    protected boolean isDataLoaded() {
        return true;
    }

    private void save() {
        String newPassword = newField.getText().toString();
        // A mismatch stops the save before any request; an empty new password that matches an
        // empty confirmation passes this check.
        if (!newPassword.equals(confirmField.getText().toString())) {
            showMessage(R.string.wp_password_change_mismatch);
            return;
        }
        saveButton.setEnabled(false);
        // getText().toString() is never null, so request keeps both elements even when a field is
        // empty.
        DeviceRegistrar.post("changePassword", DeviceRegistrar.request("ChangePasswordRequest",
                "CurrentPassword", currentField.getText().toString(), "NewPassword", newPassword), new ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The activity stays open after any answer, so the button is enabled again here
                // for another try.
                saveButton.setEnabled(true);
                String status = DeviceRegistrar.readElement(response, "Status");
                // The match is exact and case-sensitive. readElement returns null for a missing or
                // unparsable Status, which shows the invalid-password message.
                if ("Success".equals(status)) {
                    showAlert(R.string.wp_password_change_done, 0, true);
                } else {
                    // Only "WrongPassword" gets its own message; every other status, null
                    // included, counts as invalid.
                    showMessage("WrongPassword".equals(status) ? R.string.wp_password_change_wrong : R.string.wp_password_change_invalid);
                }
            }

            @Override
            public void onFailure(ServerError error) {
                saveButton.setEnabled(true);
                handleServerError(error);
            }
        });
    }

    /**
     * Reuses the view that holds the expiry notice, so an error message replaces that notice.
     */
    private void showMessage(int messageRes) {
        messageText.setText(messageRes);
        messageText.setVisibility(View.VISIBLE);
    }
}
