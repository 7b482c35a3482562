package epic.mychart.android.library.customactivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.maintenance.AppMaintenance;
import epic.mychart.android.library.utilities.AppLauncher;
import epic.mychart.android.library.utilities.PermissionUtil;

/**
 * The app's base activity. It runs one lifecycle that its subclasses fill in through hooks:
 * <ol>
 *  <li>onCreate: {@link #restoreRetainedState(Object)} with what the last instance retained,
 *  {@link #restoreState(Bundle)} with the saved state, {@link #setupActivity(Bundle)}, then the
 *  layout of {@link #getLayoutId()} between {@link #onPreContentSetup()} and
 *  {@link #onPostContentSetup()};</li>
 *  <li>once the subclass's onCreate is done: {@link #setupViews()} and {@link #setupTitle()};</li>
 *  <li>each resume: unless {@link #isDataDisplayed()}, {@link #onDataLoaded()} when
 *  {@link #isDataLoaded()}, else {@link #loadData()}; when shown, {@link #refreshData()} if
 *  {@link #needsRefresh()}.</li>
 * </ol>
 */
public abstract class MyChartActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 7001;

    private ProgressDialog progressDialog;
    private PermissionUtil.DetailedPermissionCallback permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (requiresLogin() && !AppLauncher.isSessionActive()) {
            finish();
            return;
        }
        Object retainedState = getLastCustomNonConfigurationInstance();
        if (retainedState != null) {
            restoreRetainedState(retainedState);
        }
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        setupActivity(savedInstanceState);
        onPreContentSetup();
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }
        onPostContentSetup();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!isFinishing()) {
            setupViews();
            setupTitle();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        if (!isDataDisplayed()) {
            if (isDataLoaded()) {
                onDataLoaded();
            } else {
                if (shouldShowProgress()) {
                    showProgressDialog(getString(R.string.wp_loadingdialog_general));
                }
                loadData();
            }
        } else if (needsRefresh()) {
            refreshData();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return getRetainedState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResultReceived(requestCode, resultCode, data);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        AppMaintenance.recordUserActivity();
    }

    @Override
    public boolean onSearchRequested() {
        return isSearchEnabled() && super.onSearchRequested();
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
        onPostDestroyCleanup();
    }

    // Lifecycle hooks

    /**
     * True if the screen needs a session: without one it closes at once.
     */
    protected boolean requiresLogin() {
        return false;
    }

    protected void setupActivity(Bundle savedInstanceState) {
    }

    /**
     * The layout to show, or 0 when the subclass sets its own.
     */
    protected int getLayoutId() {
        return 0;
    }

    protected void onPreContentSetup() {
    }

    protected void onPostContentSetup() {
    }

    protected void setupViews() {
    }

    protected void setupTitle() {
    }

    /**
     * Starts loading the screen's data; the subclass calls {@link #onDataLoaded()} when it has it.
     */
    protected void loadData() {
    }

    /**
     * True once the screen holds its data, loaded or kept from the last instance.
     */
    protected boolean isDataLoaded() {
        return false;
    }

    /**
     * True once the data is shown, so a resume neither shows nor loads it again.
     */
    protected boolean isDataDisplayed() {
        return false;
    }

    protected void onDataLoaded() {
    }

    protected boolean needsRefresh() {
        return false;
    }

    protected void refreshData() {
        loadData();
    }

    protected boolean shouldShowProgress() {
        return false;
    }

    protected boolean isSearchEnabled() {
        return false;
    }

    protected void saveState(Bundle outState) {
    }

    protected void restoreState(Bundle savedInstanceState) {
    }

    /**
     * What a recreated instance gets back through {@link #restoreRetainedState(Object)}.
     */
    protected Object getRetainedState() {
        return null;
    }

    /**
     * @return true if the retained object gave the screen its data
     */
    protected boolean restoreRetainedState(Object retainedState) {
        return false;
    }

    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
    }

    protected void onPostDestroyCleanup() {
    }

    // Alerts, errors and progress

    protected void showAlert(int messageRes) {
        showAlert(messageRes, 0, false);
    }

    protected void showAlert(int messageRes, int titleRes, boolean finishOnDismiss, Object... formatArgs) {
        showAlert(getString(messageRes, formatArgs), titleRes == 0 ? null : getString(titleRes), finishOnDismiss);
    }

    protected void showAlert(String message, String title, boolean finishOnDismiss) {
        showAlert(message, title, finishOnDismiss, true);
    }

    /**
     * An alert with one button; it closes the screen when dismissed if finishOnDismiss.
     */
    protected void showAlert(String message, String title, final boolean finishOnDismiss, boolean cancelable) {
        if (isFinishing()) {
            return;
        }
        AlertDialogHelper.showAlert(this, title, message, null, new AlertDialogHelper.DismissListener() {
            @Override
            public void onButtonClick(DialogInterface dialog, int which) {
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (finishOnDismiss) {
                    finish();
                }
            }
        }).setCancelable(cancelable);
    }

    protected void handleServerError(ServerError error) {
        handleServerError(error, false);
    }

    /**
     * Tells the user that a request failed; the screen closes after it if finishOnDismiss.
     */
    public void handleServerError(ServerError error, boolean finishOnDismiss) {
        dismissProgressDialog();
        showAlert(R.string.wp_generic_servererror, 0, finishOnDismiss);
    }

    protected void showProgressDialog(String message) {
        showProgressDialog(message, this, false, null);
    }

    protected void showProgressDialog(String message, Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * A screen answered that the user must log in again to go on: the session ends and the app
     * starts over at its login.
     */
    protected void handleLoginChallenge() {
        AppLauncher.logout(this, false, false);
    }

    // Permissions

    /**
     * Asks for the permissions and tells the callback how the user answered.
     */
    public void requestPermissionsWithCallback(String[] permissions, PermissionUtil.DetailedPermissionCallback callback) {
        permissionCallback = callback;
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE || permissionCallback == null) {
            return;
        }
        PermissionUtil.DetailedPermissionCallback callback = permissionCallback;
        permissionCallback = null;
        if (grantResults.length == 0) {
            callback.onDismissed();
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    callback.onDenied();
                } else {
                    callback.onPermanentlyDenied();
                }
                return;
            }
        }
        callback.onGranted();
    }
}
