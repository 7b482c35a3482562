/*
 * Drives the login form: it binds an OrganizationLogin's labels, colours and saved username onto
 * the username and password fields, the forgot links, the remember-username checkbox and the login
 * button. bindOrganizationLogin must run before the other private methods, because they read
 * organizationLogin and the views that getViews looks up. Text watchers keep the login button's
 * enabled look in step with the fields, and submitLogin validates the input before handing it to
 * LoginHelper.login. While the view is attached, a local broadcast receiver clears the password
 * whenever the login broadcast arrives. restoreFocus later returns focus to whichever control
 * triggered the last submit.
 */
package com.brivitra.patientengagement.authentication.login.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.CompoundButtonCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.AuthenticationComponentProvider;
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/** Container view that displays the appropriate views for the username, password, and login button */
public class UsernameAndLoginContainer extends LinearLayout {
    private CollapsibleLabels usernameLabels;
    private CollapsibleLabels passwordLabels;
    private EditText usernameField;
    private EditText passwordField;
    private ImageView showPasswordButton;
    private CheckBox rememberUsernameCheckBox;
    private TextView rememberUsernameText;
    private View rememberUsernameGroup;
    private TextView loginButton;

    /**
     * Non-null only between onAttachedToWindow and onDetachedFromWindow.
     */
    private BroadcastReceiver loginBroadcastReceiver;

    private boolean showingPassword = false;
    private OrganizationLogin organizationLogin;
    /**
     * Lets onUsernameChanged spot the transition from empty to non-empty, so auto-checking happens
     * once per transition rather than on every keystroke.
     */
    private boolean wasUsernameEmpty = true;
    /**
     * Set by the login button or by the password field's editor action, then consumed and cleared
     * by restoreFocus.
     */
    private View lastTappedView = null;

    public UsernameAndLoginContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsernameAndLoginContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void getViews() {
        // Views are looked up only once; a non-null usernameField means the lookups are already
        // done, so binding again skips them.
        if(usernameField != null) return;
        usernameLabels = findViewById(R.id.wp_username_labels);
        passwordLabels = findViewById(R.id.wp_password_labels);
        usernameField = findViewById(R.id.wp_username);
        passwordField = findViewById(R.id.wp_password);
        showPasswordButton = findViewById(R.id.wp_show_password);
        rememberUsernameCheckBox = findViewById(R.id.wp_remember_username_checkbox);
        rememberUsernameText = findViewById(R.id.wp_remember_username_text);
        rememberUsernameGroup = findViewById(R.id.wp_remember_username_group);
        loginButton = findViewById(R.id.wp_login_button);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Unregisters any earlier receiver before registering a new one so repeated attaching never
        // leaves duplicate receivers.
        if (loginBroadcastReceiver != null) {
            broadcastManager.unregisterReceiver(loginBroadcastReceiver);
        }

        // clears the password field whenever the login broadcast is received
        IntentFilter loginIntentFilter = new IntentFilter();
        loginIntentFilter.addAction(LoginHelper.LOGIN_BROADCAST_ACTION);
        loginBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast can arrive before bindOrganizationLogin has looked up the fields,
                // hence the null check.
                if (passwordField != null) {
                    passwordField.setText("");
                }
            }
        };
        broadcastManager.registerReceiver(loginBroadcastReceiver, loginIntentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(loginBroadcastReceiver);
        loginBroadcastReceiver = null;
        super.onDetachedFromWindow();
    }

    private void submitLogin() {
        // Only the username is trimmed, so a password keeps any leading or trailing spaces. A
        // username typed as "  al " is sent as "al".
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // The username is checked first, so when both fields are empty only the username message
        // is shown. Each message names the field using the organization's label text.
        if (StringUtils.isNullOrEmpty(username)) {
            ToastUtil.makeText(getContext(), getResources().getString(R.string.wp_login_empty_field, organizationLogin.getUsernameText(getContext())), Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isNullOrEmpty(password)) {
            ToastUtil.makeText(getContext(), getResources().getString(R.string.wp_login_empty_field, organizationLogin.getPasswordText(getContext())), Toast.LENGTH_SHORT).show();
        } else {
            // The password is cleared and hidden before login starts. Calling
            // updateLoginButtonState then sees the empty password and disables the button.
            passwordField.setText("");
            setShowingPassword(false);
            updateLoginButtonState();
            LoginHelper.login(organizationLogin, username, password, rememberUsernameCheckBox.isChecked());
        }
    }

    private void onUsernameChanged() {
        boolean textBecameNonEmpty = false;
        String username = usernameField.getText().toString();
        // For example, typing "a" into an empty field sets textBecameNonEmpty; typing "b" next
        // does not; deleting everything resets the flag, so the next character counts as a
        // transition again.
        if (username.length() == 0) {
            wasUsernameEmpty = true;
        } else if (wasUsernameEmpty){
            textBecameNonEmpty = true;
            wasUsernameEmpty = false;
        }

        // automatically check remember username once a username has been entered
        if (textBecameNonEmpty && !rememberUsernameCheckBox.isChecked()) {
            // Checking the box also fires the checked-change listener set in
            // bindOrganizationLogin, which enables username saving on the phonebook entry.
            setRememberUsernameChecked(true);
            rememberUsernameCheckBox.announceForAccessibility(getContext().getResources().getString(R.string.wp_login_accessibility_remember_username_checked,
                organizationLogin.getUsernameText(getContext())));
        }

        updateLoginButtonState();
    }

    private boolean configureForgotLinks(final OrganizationLogin organizationLogin) {
        IAuthenticationComponentHostingApplication authenticationApp = AuthenticationComponentProvider.getHostingApplication();
        // Without a hosting application this returns false, and bindOrganizationLogin stops before
        // configuring the fields or any listeners.
        if (authenticationApp == null) return false;

        usernameLabels.setSisterView(passwordLabels);
        passwordLabels.setSisterView(usernameLabels);

        boolean showForgotUsername = authenticationApp.canLaunchForgotUsernameWorkflow(getContext(), organizationLogin.getPhonebookEntry());

        String textForToast;
        // null is passed when the forgot-username workflow cannot be launched for this phonebook
        // entry.
        textForToast = showForgotUsername ? getContext().getResources().getString(R.string.wp_login_forgot_username, organizationLogin.getUsernameText(getContext())) : null;
        usernameLabels.setContent(organizationLogin.getUsernameText(getContext()), textForToast, organizationLogin.getLinkColor(), () -> {
            authenticationApp.launchForgotUsernameWorkflow(getContext(), organizationLogin.getPhonebookEntry());
            return null;
        });

        boolean showForgotPassword = authenticationApp.canLaunchForgotPasswordWorkflow(getContext(), organizationLogin.getPhonebookEntry());

        // The same rule applies to the password label, using the forgot-password check.
        textForToast = showForgotPassword ? getContext().getResources().getString(R.string.wp_login_forgot_password, organizationLogin.getPasswordText(getContext())) : null;
        passwordLabels.setContent(organizationLogin.getPasswordText(getContext()), textForToast, organizationLogin.getLinkColor(), () -> {
            authenticationApp.launchForgotPasswordWorkflow(getContext(), organizationLogin.getPhonebookEntry());
            return null;
        });

        return true;
    }

    private void applyFieldBackground() {
        // One drawable instance is set on both fields: white, with 4dp corners and a 1dp stroke in
        // the subtle text colour.
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(UiUtil.convertDpToPixels(getContext(), 4));
        background.setStroke((int)UiUtil.convertDpToPixels(getContext(), 1), usernameField.getContext().getResources().getColor(R.color.wp_SubtleTextColor));
        usernameField.setBackground(background);
        passwordField.setBackground(background);
    }

    private void setRememberUsernameChecked(boolean checked) {
        rememberUsernameCheckBox.setChecked(checked);
        // The group's content description follows the checked state, so accessibility services
        // read the current state along with the username label.
        rememberUsernameGroup.setContentDescription(getResources().getString(
                checked ? R.string.wp_login_accessibility_remember_username_checked : R.string.wp_login_accessibility_remember_username_unchecked,
                organizationLogin.getUsernameText(getContext())));
    }

    private void setShowingPassword(boolean showingPassword) {
        this.showingPassword = showingPassword;
        Drawable drawable = getResources().getDrawable(showingPassword ? R.drawable.wp_eye_crossed_out : R.drawable.wp_eye);
        UiUtil.tintDrawable(drawable, getResources().getColor(R.color.wp_Grey));
        showPasswordButton.setImageDrawable(drawable);

        showPasswordButton.setContentDescription(getResources().getString(showingPassword ? R.string.wp_login_accessibility_hide_password : R.string.wp_login_accessibility_show_password,
            organizationLogin.getPasswordText(getContext())));

        // The selection end is captured before the input type changes, so the cursor can be put
        // back afterwards. It is -1 when there is no selection, and then nothing is restored.
        int place = passwordField.getSelectionEnd();
        if (showingPassword) {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Switching to a password input type can change the font, so resetting the typeface keeps
        // the hidden and visible modes looking alike.
        passwordField.setTypeface(Typeface.DEFAULT);
        if (place >= 0) {
            passwordField.setSelection(place);
        }

        // The listener is replaced on every call. It toggles whatever the current showingPassword
        // value is, so each tap flips the mode.
        showPasswordButton.setOnClickListener(v -> {
            setShowingPassword(!this.showingPassword);
        });
    }

    private void updateLoginButtonState() {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        boolean enabled = true;
        // A username made only of spaces still enables the button, and submitLogin then reports it
        // as empty after trimming.
        if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(password)) {
            enabled = false;
        }

        Drawable drawable = getContext().getResources().getDrawable(R.drawable.wp_login_button);
        // mutate keeps this tint from affecting other users of the same drawable resource.
        drawable.mutate();
        drawable.setTint(enabled ? organizationLogin.getPositiveButtonColor() : getResources().getColor(R.color.wp_DisabledButtonColor));
        loginButton.setTextColor(getResources().getColor(enabled ? R.color.wp_White : R.color.wp_contrasting_disabled_button_text_color));
        loginButton.setBackground(drawable);
        loginButton.setEnabled(enabled);
    }

    /**
     * Valid only after bindOrganizationLogin, because usernameLabels is assigned in getViews.
     */
    public View getUsernameHeaderTextField() {
        return usernameLabels.getHintLabel();
    }

    public void bindOrganizationLogin(OrganizationLogin organizationLogin) {
        getViews();
        this.organizationLogin = organizationLogin;
        // The organization is stored before configureForgotLinks, because the later setters read
        // organizationLogin for their label text.
        if(!configureForgotLinks(organizationLogin)) return;

        usernameField.setContentDescription(organizationLogin.getUsernameText(getContext()));
        passwordField.setContentDescription(organizationLogin.getPasswordText(getContext()));

        applyFieldBackground();
        setShowingPassword(false);
        rememberUsernameText.setText(getContext().getString(R.string.wp_login_use_remember_username,
                organizationLogin.getUsernameText(getContext())));

        // The checkbox is tinted with the organization's primary colour.
        CompoundButtonCompat.setButtonTintList(rememberUsernameCheckBox, ColorStateList.valueOf(organizationLogin.getPrimaryColor()));

        // The saved username is shown only when remembering is enabled; the box is checked only if
        // that username is non-empty. A page bound again keeps the username that the user typed.
        if (usernameField.length() == 0) {
            // On the first bind the text watchers are not yet attached, so this prefill does not
            // run onUsernameChanged. wasUsernameEmpty therefore stays true, and the first
            // character typed after a prefilled name counts as a transition that checks the box if
            // it is unchecked.
            String username = organizationLogin.getPhonebookEntry().isSaveUsernameEnabled() ? organizationLogin.getPhonebookEntry().getSavedUsername() : "";
            setRememberUsernameChecked(organizationLogin.getPhonebookEntry().isSaveUsernameEnabled() && !StringUtils.isNullOrEmpty(username));
            usernameField.setText(username);
        }

        // This fires on taps and on setChecked calls alike. Unchecking turns saving off and clears
        // the stored username on the phonebook entry.
        rememberUsernameCheckBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            organizationLogin.getPhonebookEntry().setSaveUsernameEnabled(isChecked);
            if (!isChecked) {
                organizationLogin.getPhonebookEntry().clearSavedUsername();
            }
        });

        // Tapping anywhere in the group toggles the box through setRememberUsernameChecked, so its
        // content description stays in sync.
        rememberUsernameGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setRememberUsernameChecked(!rememberUsernameCheckBox.isChecked());
            }
        });

        loginButton.setOnClickListener(v -> {
            // Recorded so restoreFocus can return focus here after the login attempt.
            lastTappedView = loginButton;
            submitLogin();
        });

        // Sets the initial button state from any prefilled username and the current password.
        updateLoginButtonState();

        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every username edit goes through onUsernameChanged, which handles auto-checking
                // and then refreshes the button.
                onUsernameChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Password edits only affect the button state.
                updateLoginButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean retVal = false;
                // event can be null for IME actions, so it is checked before being read.
                if(actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    lastTappedView = passwordField;
                    submitLogin();
                    retVal = true;
                }
                return retVal;
            }
        });

        // Text direction is forced to match the locale, while the password alignment is view-start
        // in both branches.
        if (LocaleUtil.isRightToLeft(getContext())) {
            usernameField.setTextDirection(View.TEXT_DIRECTION_RTL);
            passwordField.setTextDirection(View.TEXT_DIRECTION_RTL);
            passwordField.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        } else {
            usernameField.setTextDirection(View.TEXT_DIRECTION_LTR);
            passwordField.setTextDirection(View.TEXT_DIRECTION_LTR);
            passwordField.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

    public void restoreFocus() {
        // Runs after a 500 ms delay. lastTappedView is cleared afterwards, so a second call does
        // nothing until another submit sets it again.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (lastTappedView != null) {
                    lastTappedView.requestFocus();
                    lastTappedView.sendAccessibilityEvent(8);
                }
                lastTappedView = null;
            }
        }, 500);
    }
}
