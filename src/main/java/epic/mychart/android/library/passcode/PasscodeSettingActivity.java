/*
 * Lets the user pick a four-digit passcode by tapping on-screen digit buttons, then enter it again
 * to confirm. Callers build the launch intent with createIntent, passing a setting type and a
 * password, and onCreate reads both back. When the two entries match, UPDATE saves the passcode
 * and finishes. NEW first registers the device with the server and saves the passcode only on
 * success, and any other type just finishes. firstPasscode links the two entries, and a mismatch
 * or failed registration clears it so entry starts over.
 */
package epic.mychart.android.library.passcode;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AddDeviceResponse;
import epic.mychart.android.library.accountsettings.DeviceRegistrar;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.SecureStorage;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

public class PasscodeSettingActivity extends TitledMyChartActivity {
    /**
     * These extra keys are written in createIntent and read in onCreate, so each pair has to stay
     * in step.
     */
    private static final String PASSCODE_SETTING_TYPE = ".passcode.PasscodeSettingActivity#PASSCODE_SETTING_TYPE";
    private static final String PASSWORD = ".passcode.PasscodeSettingActivity#PASSWORD";

    /**
     * Null until four digits have been entered. It then holds that first entry while the user
     * types it again, and resetPasscodeEntry sets it back to null.
     */
    private String firstPasscode;
    /**
     * The password from the launch intent, sent to DeviceRegistrar.addDevice when a NEW passcode
     * is registered.
     */
    private String password;

    private RelativeLayout passcodeLayout;
    private View loadingContainer;

    private TextView promptText;
    private EditText passcodeText;
    private ImageButton clearButton;

    /**
     * Null when the activity starts without this extra, in which case a match takes the plain
     * finish branch in onPasscodeMatched.
     */
    private PasscodeSettingType settingType;

    /**
     * The enum goes in as a Serializable extra, and onCreate reads it back with
     * getSerializableExtra.
     */
    public static Intent createIntent(Context context, PasscodeSettingType passcodeSettingType, String password) {
        Intent intent = new Intent(context, PasscodeSettingActivity.class);
        intent.putExtra(PASSCODE_SETTING_TYPE, passcodeSettingType);
        intent.putExtra(PASSWORD, password);
        return intent;
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_act_passcode_set;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void refreshData() {

    }

    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    protected boolean needsRefresh() {
        return false;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void saveState(Bundle mychartState) {

    }

    @Override
    protected boolean restoreRetainedState(Object refreshedState) {
        return false;
    }

    @Override
    protected void setupViews() {
        // inflate with a non-null root attaches the overlay and returns the root, so findViewById
        // is needed to reach the loading container. The container starts hidden, and
        // onPasscodeMatched shows it while registration runs.
        loadingContainer = getLayoutInflater().inflate(R.layout.wp_loading_dialog,
                (ViewGroup) findViewById(R.id.Passcode_Setting_Root)).findViewById(R.id.Loading_Container);
        loadingContainer.setVisibility(View.GONE);
        passcodeLayout = (RelativeLayout) findViewById(R.id.Passcode_Layout);

        promptText = (TextView) findViewById(R.id.Passcode_Prompt);
        promptText.setText(R.string.wp_passcode_set_description);
        setTitle(getString(R.string.wp_set_passcode_title));
        passcodeText = (EditText) findViewById(R.id.Passcode_Text);
        clearButton = (ImageButton) findViewById(R.id.Passcode_Button_Clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLastDigit();
            }
        });


        // Theme change
        IPETheme theme = ContextProvider.getCurrentTheme();
        // Theme colours are applied only when a current theme exists; otherwise the layout's own
        // colours stay.
        if (theme != null) {
            ((CoordinatorLayout)findViewById(R.id.Passcode_Setting_Root)).setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            applyTheme(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            passcodeText.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
        }

        // The password variation masks the digits as they are entered.
        passcodeText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Only direct children of passcodeLayout that are Buttons with one of the ten digit ids
        // get the digit listener here.
        int count = passcodeLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = passcodeLayout.getChildAt(i);
            if (v instanceof Button) {
                if (v.getId() == R.id.Passcode_Button0 || v.getId() == R.id.Passcode_Button1 ||
                        v.getId() == R.id.Passcode_Button2 || v.getId() == R.id.Passcode_Button3 ||
                        v.getId() == R.id.Passcode_Button4 || v.getId() == R.id.Passcode_Button5 ||
                        v.getId() == R.id.Passcode_Button6 || v.getId() == R.id.Passcode_Button7 ||
                        v.getId() == R.id.Passcode_Button8 || v.getId() == R.id.Passcode_Button9) {
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onDigitPressed(v);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if ((intent != null)) {
            password = getIntent().getStringExtra(PASSWORD);
            settingType = (PasscodeSettingType) intent.getSerializableExtra(PASSCODE_SETTING_TYPE);
        }
    }

    /**
     * Called after a mismatch or a failed registration. Clearing firstPasscode makes the next four
     * digits count as a new first entry.
     */
    private void resetPasscodeEntry() {
        firstPasscode = null;
        clearPasscodeDelayed();
    }

    /**
     * Sends the stored device token, the password and the reference key to the server. On a
     * success status it saves the token, the returned device key and the first passcode, then
     * finishes with RESULT_OK and the launch intent. Any other status shows the keypad again,
     * hides the overlay, shows a failure alert and restarts entry.
     */
    private void registerDevice() {
        final String devToken = AppPreferences.getDeviceToken();
        String refKey = AppPreferences.getReferenceKey();
        DeviceRegistrar.addDevice(devToken, password, refKey, new DeviceRegistrar.DeviceRegistrationCallback() {
            @Override
            public void onResponse(String response) {
                // Only a non-empty response is parsed; for a null or empty one, nothing in this
                // callback changes.
                if (!StringUtils.isNullOrEmpty(response)) {
                    AddDeviceResponse addDeviceResponse = XmlParserUtil.parse(response, "AddDeviceResponse", AddDeviceResponse.class);

                    if (addDeviceResponse.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                        SecureStorage.putBoolean("MyChart_TokenKey", false, PasscodeSettingActivity.this);
                        AppPreferences.setDeviceToken(devToken);
                        AppPreferences.setDeviceKey(addDeviceResponse.getDeviceKey());
                        AppPreferences.savePasscode(PasscodeSettingActivity.this, firstPasscode);

                        setResult(RESULT_OK, getIntent());
                        finish();
                    } else {
                        passcodeLayout.setVisibility(View.VISIBLE);
                        loadingContainer.setVisibility(View.GONE);
                        showAlert(R.string.wp_addpasscode_failed);
                        resetPasscodeEntry();
                    }
                }
            }

            @Override
            public void onError(ServerError error) {
                // Server errors go to the base error handling with true as the second argument;
                // this callback does not reset the view state.
                handleServerError(error, true);
            }
        });
    }

    private void onPasscodeMatched() {
        if (settingType == PasscodeSettingType.UPDATE) {
            AppPreferences.savePasscode(this, firstPasscode);
            finish();
        } else if (settingType == PasscodeSettingType.NEW) {
            passcodeLayout.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
            registerDevice();
        } else {
            finish();
        }
    }

    private void onDigitPressed(View view) {
        // Entry stops at four characters. Later taps are ignored until the field is emptied, which
        // clearPasscodeDelayed does after 300 ms.
        if (passcodeText.getText().toString().length() >= 4) {
            return;
        }

        // The id chain maps each digit button to its character. An unmatched id leaves the string
        // empty, and appending it changes nothing.
        String digit = "";
        int buttonId = view.getId();
        if (buttonId == R.id.Passcode_Button0) {
            digit = "0";
        } else if (buttonId == R.id.Passcode_Button1) {
            digit = "1";
        } else if (buttonId == R.id.Passcode_Button2) {
            digit = "2";
        } else if (buttonId == R.id.Passcode_Button3) {
            digit = "3";
        } else if (buttonId == R.id.Passcode_Button4) {
            digit = "4";
        } else if (buttonId == R.id.Passcode_Button5) {
            digit = "5";
        } else if (buttonId == R.id.Passcode_Button6) {
            digit = "6";
        } else if (buttonId == R.id.Passcode_Button7) {
            digit = "7";
        } else if (buttonId == R.id.Passcode_Button8) {
            digit = "8";
        } else if (buttonId == R.id.Passcode_Button9) {
            digit = "9";
        }

        passcodeText.append(digit);

        String passcode = passcodeText.getText().toString();
        // For example, a first entry of 1234 is stored and the field cleared. Entering 1234 again
        // matches, while 1243 resets firstPasscode and shows the mismatch prompt.
        if (passcode.length() == 4) {
            // first passcode?
            if (firstPasscode == null) {
                firstPasscode = passcode;
                // The clear runs 300 ms later, so the fourth digit stays visible until then, and
                // the length check above ignores taps in the meantime.
                clearPasscodeDelayed();
                promptText.setText(R.string.wp_passcode_reenter);
                AccessibilityUtil.announceForAccessibility(this, R.string.wp_passcode_reenter);
            } else if (firstPasscode.equals(passcode)) {
                // matched
                onPasscodeMatched();
            } else {
                // not matched
                resetPasscodeEntry();
                promptText.setText(R.string.wp_passcode_unmatch);
                AccessibilityUtil.announceForAccessibility(this, R.string.wp_passcode_unmatch);
            }

        } else if (firstPasscode == null && passcode.length() == 1) {
            promptText.setText(R.string.wp_passcode_set_description);
        }
    }

    /**
     * Tints the prompt, the field, the clear button, the divider, all ten digit buttons and the
     * fingerprint and keyboard buttons with one colour. Each id must exist in the layout, or
     * findViewById returns null and the call throws.
     */
    private void applyTheme(int color) {
        promptText.setTextColor(color);
        passcodeText.setTextColor(color);
        clearButton.setColorFilter(color);
        this.findViewById(R.id.passcode_divider).setBackgroundColor(color);

        ((Button)findViewById(R.id.Passcode_Button0)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button1)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button2)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button3)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button4)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button5)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button6)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button7)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button8)).setTextColor(color);
        ((Button)findViewById(R.id.Passcode_Button9)).setTextColor(color);

        // fingerprint and keyboard button
        ((ImageButton) findViewById(R.id.Passcode_Button_FingerPrint)).setColorFilter(color);
        ((ImageButton) findViewById(R.id.Passcode_Button_Keyboard)).setColorFilter(color);
    }

    /**
     * Each call makes a new Handler bound to the calling thread's looper; its runnable empties the
     * field after 300 ms.
     */
    private void clearPasscodeDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                passcodeText.setText("");
            }
        }, 300);
    }

    /**
     * Removes one character and does nothing on an empty field. It does not touch firstPasscode,
     * so it only edits the current entry.
     */
    private void deleteLastDigit() {
        String pass = passcodeText.getText().toString();
        if (pass.length() == 0) {
            return;
        }

        pass = pass.substring(0, pass.length() - 1);
        passcodeText.setText(pass);
    }

    /**
     * Each constant carries an int code. getValue maps a code back to its constant, so 2 gives
     * NEW, and a code with no match, such as 5, gives UNKNOWN.
     */
    public enum PasscodeSettingType {
        UNKNOWN(0x0),
        UPDATE(0x1),
        NEW(0x2);

        private int _type;

        PasscodeSettingType(int type) {
            _type = type;
        }

        public static PasscodeSettingType getValue(int type) {
            for (PasscodeSettingType v : PasscodeSettingType.values()) {
                if (v.getType() == type) {
                    return v;
                }
            }
            return UNKNOWN;
        }

        public int getType() {
            return _type;
        }
    }
}
