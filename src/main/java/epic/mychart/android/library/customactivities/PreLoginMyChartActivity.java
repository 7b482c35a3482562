package epic.mychart.android.library.customactivities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.preferences.PreferencesFragmentActivity;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * A screen shown before login (splash, organizations, login, terms). Its action bar takes the
 * colours of the current organization's theme in {@link #applyTheme(IPETheme)}, each time
 * {@link #updateActionBar()} is called and once the screen is set up.
 */
public abstract class PreLoginMyChartActivity extends MyChartActivity {
    protected ActionBar actionBar;
    /**
     * The title and icon of a custom action bar, when the subclass sets one up.
     */
    protected TextView titleView;
    protected ImageView iconView;

    @Override
    protected void onPostContentSetup() {
        super.onPostContentSetup();
        actionBar = getSupportActionBar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
            actionBar.setDisplayShowTitleEnabled(shouldShowTitle());
        }
        updateActionBar();
    }

    protected void updateActionBar() {
        applyTheme(ContextProvider.getCurrentTheme());
    }

    protected void applyTheme(IPETheme theme) {
        if (actionBar != null && theme != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(theme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR)));
        }
    }

    /**
     * True if the subclass puts its own view into the action bar.
     */
    public boolean usesCustomActionBar() {
        return false;
    }

    /**
     * The subclass's theme style; the base sets none.
     */
    protected int getThemeStyle() {
        return 0;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean shouldShowTitle() {
        return true;
    }

    /**
     * True when the open session may not be resumed without logging in: it has terms still to be
     * accepted.
     */
    protected boolean isLoginRequired() {
        TermsConditionsEnum terms = SessionStore.getTermsConditions();
        return terms != null && terms != TermsConditionsEnum.NONE;
    }

    /**
     * Called when the user has added an organization to the list.
     */
    protected void onOrganizationAdded() {
    }

    /**
     * Closes this screen, as after it has handed on to the next one.
     */
    protected void closeScreen() {
        finish();
    }

    /**
     * The settings, where the app's server is chosen, when the app offers them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getResources().getBoolean(R.bool.Branding_Enable_App_Preferences) && menu.findItem(R.id.Menu_Preferences) == null) {
            getMenuInflater().inflate(R.menu.wp_prelogin, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.Menu_Preferences) {
            startActivity(new Intent(this, PreferencesFragmentActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The user's answer when a page asked whether to open a link outside the app.
     */
    public void onExternalLinkConfirmed() {
    }

    public void onExternalLinkDeclined() {
    }

    public void onExternalLinkCanceled() {
    }
}
