package epic.mychart.android.library.messages;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import epic.mychart.android.library.customviews.SpinnerButton;

/**
 * Opens a spinner button's choices when its button (or a view beside it) is tapped, putting the
 * keyboard away first.
 */
public class SpinnerClickListener implements View.OnClickListener {
    private final Activity activity;
    private final SpinnerButton<?> spinner;

    public SpinnerClickListener(Activity activity, SpinnerButton<?> spinner) {
        this.activity = activity;
        this.spinner = spinner;
    }

    @Override
    public void onClick(View view) {
        // getSystemService may return null; then the keyboard is left as it is.
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // A second tap while the choices are open does nothing, so dialogs don't stack.
        if (!spinner.isDialogShowing()) {
            spinner.showDialog(activity, spinner.getButton());
        }
    }
}
