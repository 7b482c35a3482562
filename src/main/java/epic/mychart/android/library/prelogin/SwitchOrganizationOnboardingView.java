/*
 * Drives a one-time onboarding overlay on the login screen that points users at the organization
 * switch button. The constructor looks up existing views in the login activity's layout and in the
 * action bar's custom view. show then posts a one-second delayed step that hides the regular
 * switch button, disables the options menu and pager, and reveals the overlay, the block views and
 * a second switch button in the action bar. Pressing the onboarding button undoes each of these
 * changes and writes the preference flag that isOnboardingShown reads.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.TooltipCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.SharedPrefs;
import epic.mychart.android.library.utilities.AppLauncher;

/**
 * Onboarding view to introduce Switch Organizations to users
 *  
 */
public class SwitchOrganizationOnboardingView extends RelativeLayout {
    
    /**
     * These views are looked up in initViews from the login activity and the action bar, not
     * created here.
     */
    private RelativeLayout onboardingLayout;
    private Button actionBarSwitchButton;
    private Button loginSwitchButton;
    private View actionBarBlockView;
    private View blockView;
    private Button onboardingButton;
    private TextView onboardingText;
    private LoginActivity loginActivity;
    private ActionBar actionBar;

    /**
     * Constructor
     * Instantiates objects that are required for the onboarding
     */
    public SwitchOrganizationOnboardingView(Context context, LoginActivity loginActivity, Button loginSwitchButton, ActionBar actionBar) {
        super(context);
        this.loginSwitchButton = loginSwitchButton;
        this.loginActivity = loginActivity;
        this.actionBar = actionBar;

        initViews();
    }

    /**
     * Initialize components required for the onboarding
     */
    private void initViews() {
        //onboarding element
        onboardingLayout = (RelativeLayout) loginActivity.findViewById(R.id.Switch_Organizations_Onboarding);
        blockView = loginActivity.findViewById(R.id.Switch_Organizations_Onboarding_BlockView);
        // The action bar must already have its custom view set, since both lookups go through
        // getCustomView.
        actionBarBlockView = actionBar.getCustomView().findViewById(R.id.wp_actionbar_blockview);
        actionBarSwitchButton = (Button) actionBar.getCustomView().findViewById(R.id.wp_switchorganization_button_for_onboarding);
        actionBarSwitchButton.setText(R.string.wp_switch_organizations_button);
        actionBarSwitchButton.setTextColor(getContext().getResources().getColor(R.color.wp_Black));
        TooltipCompat.setTooltipText(actionBarSwitchButton, getContext().getString(R.string.wp_switch_organizations_button));

        onboardingText = (TextView) onboardingLayout.findViewById(R.id.wp_onboarding_text);
        onboardingText.setText(R.string.wp_switch_organizations_onboarding_text);

        onboardingButton = (Button) onboardingLayout.findViewById(R.id.wp_onboarding_button);
        onboardingButton.setText(getContext().getResources().getString(R.string.wp_switch_organizations_onboarding_button_label));
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dismiss onboarding
                SwitchOrganizationOnboardingView.this.onOnboardingDismissed();
            }
        });
    }

    /**
     * True if the onboarding was already shown
     */
    public static boolean isOnboardingShown() {
        // Reads the same preference key that setDidShowSwitchOrganizationsOnboarding writes, and
        // gives false when it was never written.
        return SharedPrefs.getBoolean(AppLauncher.getPrefsName(), false);
    }

    /**
     * Logic that takes effect when onboarding is dismissed
     * to return to pre onboarding settings
     */
    private void onOnboardingDismissed() {
        // Reverses each change from showOnboardingDelayed: the overlay and block views are hidden
        // and stop catching clicks, the action bar button gives way to the login switch button
        // again, and the pager and options menu are re-enabled.
        onboardingLayout.setVisibility(View.GONE);
        blockView.setClickable(false);
        blockView.setVisibility(View.GONE);
        actionBarBlockView.setClickable(false);
        actionBarBlockView.setVisibility(View.GONE);
        actionBarSwitchButton.setVisibility(View.GONE);
        loginSwitchButton.setVisibility(View.VISIBLE);
        loginActivity.setPagerAccessible(true);
        loginActivity.setOptionsMenuEnabled(true);
        loginActivity.invalidateOptionsMenu();
        //indicate on shared prefs that we have already shown the onboarding
        setDidShowSwitchOrganizationsOnboarding(true);
    }

    /**
     * Show Onboarding
     */
    public static void show(Context loginActivity, LoginActivity pagerActivity, Button switchOrganizationButton, ActionBar actionBar) {
        // The created view is used only for its delayed show step; the first argument is the
        // Context passed to the RelativeLayout constructor.
        new SwitchOrganizationOnboardingView(loginActivity, pagerActivity, switchOrganizationButton, actionBar).showOnboardingDelayed();
    }

    /**
     * Indicate the shared prefs that onboarding was displayed
     */
    public static void setDidShowSwitchOrganizationsOnboarding(Boolean value) {
        SharedPrefs.putBoolean(AppLauncher.getPrefsName(), value);
    }

    /**
     * Show onboarding after a small delay
     */
    public void showOnboardingDelayed() {
        // The 1000 ms delay runs on a Handler bound to the calling thread's looper, and the views
        // found in the constructor must still be attached when it fires.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loginSwitchButton.setVisibility(View.GONE);
                loginActivity.setOptionsMenuEnabled(false);
                loginActivity.invalidateOptionsMenu();
                onboardingLayout.setVisibility(View.VISIBLE);
                blockView.setVisibility(View.VISIBLE);
                actionBarBlockView.setVisibility(View.VISIBLE);
                actionBarSwitchButton.setVisibility(View.VISIBLE);
                // Block views are left out of accessibility so that screen readers reach only the
                // onboarding controls.
                blockView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                actionBarBlockView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                loginActivity.setPagerAccessible(false);
                // The text is hidden from accessibility, and its content goes into the button's
                // content description below, so it is read once, followed by the button label.
                onboardingText.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // On API 22 and later, accessibility focus moves to the action bar switch
                    // button after the onboarding button.
                    actionBarSwitchButton.setAccessibilityTraversalAfter(R.id.wp_onboarding_button);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    actionBarSwitchButton.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                }
                onboardingButton.setContentDescription(onboardingText.getText() + "\n" + onboardingButton.getText());
            }
        }, 1000);
    }
}
