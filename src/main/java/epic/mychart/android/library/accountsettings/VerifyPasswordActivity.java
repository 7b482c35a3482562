/*
 * Collects the password, sends it to the server and hands it back to the caller as the activity
 * result. createIntent stores the label text as an extra, and setupViews reads it back when it
 * finds the views. The continue button calls verify, which stops on an empty field and otherwise
 * posts the password through DeviceRegistrar and waits for the answer. Only a response that
 * DeviceRegistrar.isSuccess accepts ends the screen with RESULT_OK; a rejected password or a
 * server error keeps it open for another try.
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
 * Asks the user for their password again and checks it with the server before a passcode or
 * biometric login is set up; it returns the password in
 * {@link AccountSettingsActivity#createResultIntent(String)}, where AccountSettingsActivity reads it.
 */
public class VerifyPasswordActivity extends TitledMyChartActivity {
    /**
     * Key shared by createIntent, which writes the label, and setupViews, which reads it; an
     * intent without the extra gives a null label.
     */
    private static final String EXTRA_TOP_LABEL = ".accountsettings.VerifyPasswordActivity#TOP_LABEL";

    private EditText passwordField;
    private TextView errorText;
    private View continueButton;

    /**
     * @param topLabelText what the password is asked for, shown above the field
     */
    public static Intent createIntent(Context context, String topLabelText) {
        Intent intent = new Intent(context, VerifyPasswordActivity.class);
        intent.putExtra(EXTRA_TOP_LABEL, topLabelText);
        return intent;
    }

    @Override
    protected boolean requiresLogin() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_act_verify_password;
    }

    @Override
    protected void setupViews() {
        setTitle(R.string.wp_verify_password_title);
        ((TextView) findViewById(R.id.wp_verify_password_label)).setText(getIntent().getStringExtra(EXTRA_TOP_LABEL));
        passwordField = findViewById(R.id.wp_verify_password_field);
        passwordField.addTextChangedListener(this);
        errorText = findViewById(R.id.wp_verify_password_error);
        continueButton = findViewById(R.id.wp_verify_password_button);
        continueButton.setOnClickListener(v -> verify());
    }

    @Override
    protected boolean isDataLoaded() {
        return true;
    }

    private void verify() {
        final String password = passwordField.getText().toString();
        // An empty field is caught here, so no request is ever sent for it.
        if (password.isEmpty()) {
            errorText.setText(R.string.wp_verify_password_empty);
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        // Disabled while the request runs so a second tap cannot send it again; both callbacks
        // enable it again.
        continueButton.setEnabled(false);
        // Hides a message left over from an earlier try.
        errorText.setVisibility(View.GONE);
        DeviceRegistrar.post("verifyPassword", DeviceRegistrar.request("VerifyPasswordRequest", "Password", password),
                new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        continueButton.setEnabled(true);
                        // A response arriving is not enough: its content decides whether the
                        // password was accepted.
                        if (DeviceRegistrar.isSuccess(response)) {
                            setResult(RESULT_OK, AccountSettingsActivity.createResultIntent(password));
                            finish();
                        } else {
                            // The rejected password is cleared so the user types it anew.
                            passwordField.setText("");
                            errorText.setText(R.string.wp_verify_password_wrong);
                            errorText.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(ServerError error) {
                        continueButton.setEnabled(true);
                        handleServerError(error);
                    }
                });
    }
}
