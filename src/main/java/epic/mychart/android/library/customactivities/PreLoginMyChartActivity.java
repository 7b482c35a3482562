package epic.mychart.android.library.customactivities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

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
}
