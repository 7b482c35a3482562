package epic.mychart.android.library.customactivities;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.maintenance.AppMaintenance;

/**
 * A screen of the logged-in app with a title bar. It shows the window's action bar as its
 * {@link #isToolbarEnabled()}, {@link #isBackEnabled()} and {@link #shouldShowTitle()} hooks say,
 * then lets the subclass finish it in {@link #setupActionBar()}. As a {@link TextWatcher}, typing in
 * a field it watches counts as user activity for the idle timer.
 */
public abstract class TitledMyChartActivity extends MyChartActivity implements AppBarLayout.OnOffsetChangedListener, TextWatcher {
    protected ActionBar actionBar;
    /**
     * A collapsing bar, when the subclass's layout has one; null with the window's action bar.
     */
    protected AppBarLayout appBarLayout;
    protected Toolbar toolbar;
    protected boolean isAppBarCollapsed;

    @Override
    protected void onPostContentSetup() {
        super.onPostContentSetup();
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isBackEnabled());
            actionBar.setDisplayShowTitleEnabled(shouldShowTitle());
        }
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(this);
        }
        setupActionBar();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isBackEnabled() {
        return true;
    }

    protected boolean shouldShowTitle() {
        return true;
    }

    protected void setupActionBar() {
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        isAppBarCollapsed = appBarLayout.getTotalScrollRange() + verticalOffset == 0;
    }

    /**
     * Asks whether to leave the app for a page: the message is formatted with the page and the
     * app's name. Yes calls {@link #openInExternalBrowser()}, no {@link #onExitWebView()}, and
     * closing the question otherwise {@link #onStopWebView()}.
     */
    protected void showAlertDialog(int messageRes, int titleRes, int positiveRes, int negativeRes, String url, String appName) {
        AlertDialogHelper.showConfirmDialog(this, titleRes == 0 ? null : getString(titleRes), getString(messageRes, url, appName),
                getString(positiveRes), getString(negativeRes), new AlertDialogHelper.ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        openInExternalBrowser();
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        onExitWebView();
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                }).setOnCancelListener(dialog -> onStopWebView());
    }

    public void openInExternalBrowser() {
    }

    protected void onExitWebView() {
    }

    public void onStopWebView() {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        AppMaintenance.recordUserActivity();
    }
}
