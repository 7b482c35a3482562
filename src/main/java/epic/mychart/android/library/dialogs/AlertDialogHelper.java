/*
 * Builds and shows AppCompat alert dialogs and returns each one already shown. The short overloads
 * fill in nulls and forward to fuller ones. The resource id overloads turn their ids into strings
 * through text before forwarding. As a result, every alert ends in the string showAlert with a
 * DismissListener, and every confirmation ends in the private string showConfirmDialog. Listeners
 * are optional; with a null one, a button only closes the dialog.
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

/**
 * The app's alerts and confirmations, as AppCompat dialogs whose buttons call the caller's
 * listener. A resource id of 0 means none: no title, or the default button text.
 */
public final class AlertDialogHelper {
    /**
     * Hears the answer to a confirmation.
     */
    public interface ConfirmDialogListener {
        void onPositiveClick(DialogInterface dialog, int which);

        void onNegativeClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    /**
     * Hears an alert's button and its closing.
     */
    public interface DismissListener {
        void onButtonClick(DialogInterface dialog, int which);

        void onDismiss(DialogInterface dialog);
    }

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private AlertDialogHelper() {
    }

    public static AlertDialog showAlert(Context context, String message) {
        return showAlert(context, null, message);
    }

    public static AlertDialog showAlert(Context context, String title, String message) {
        // With no button text and no listener, the single button reads OK and only closes the
        // alert.
        return showAlert(context, title, message, null, null);
    }

    /**
     * An alert with one button; a null button text gives "OK".
     */
    public static AlertDialog showAlert(Context context, String title, String message, String buttonText, final DismissListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(buttonText != null ? buttonText : context.getString(R.string.wp_generic_ok), (dialog, which) -> {
                    // The click is passed on only when a listener exists; the dialog closes after
                    // the button either way.
                    if (listener != null) {
                        listener.onButtonClick(dialog, which);
                    }
                });
        // The dismiss listener fires however the alert closes, including after the button, so
        // onDismiss can follow onButtonClick.
        if (listener != null) {
            builder.setOnDismissListener(listener::onDismiss);
        }
        return builder.show();
    }

    public static AlertDialog showAlert(Context context, int titleResId, int messageResId, int buttonResId, DismissListener listener) {
        // Each id goes through text, so an id of 0 becomes null and then falls back. For example,
        // (0, messageId, 0, null) gives an untitled alert with an OK button.
        return showAlert(context, text(context, titleResId), text(context, messageResId), text(context, buttonResId), listener);
    }

    /**
     * An alert titled as an error.
     */
    public static AlertDialog showError(Context context, String message) {
        return showAlert(context, context.getString(R.string.wp_generic_failure_title), message);
    }

    public static AlertDialog showError(Context context, int messageResId) {
        // The message id is read directly, so it must name a real string resource; here 0 is not
        // turned into null.
        return showError(context, context.getString(messageResId));
    }

    /**
     * A question with a positive and a negative button; null texts give "OK" and "Cancel".
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message, String positiveText, String negativeText,
                                                ConfirmDialogListener listener) {
        // Confirmations from this overload are cancelable, for example with the back key, which
        // skips both button callbacks and reaches only onDismiss.
        return showConfirmDialog(context, title, message, positiveText, negativeText, true, listener);
    }

    public static AlertDialog showConfirmDialog(Context context, int titleResId, int messageResId, int positiveResId, int negativeResId,
                                                ConfirmDialogListener listener) {
        return showConfirmDialog(context, titleResId, messageResId, positiveResId, negativeResId, true, listener);
    }

    public static AlertDialog showConfirmDialog(Context context, int titleResId, int messageResId, int positiveResId, int negativeResId,
                                                boolean cancelable, ConfirmDialogListener listener) {
        return showConfirmDialog(context, text(context, titleResId), text(context, messageResId), text(context, positiveResId),
                text(context, negativeResId), cancelable, listener);
    }

    private static AlertDialog showConfirmDialog(Context context, String title, String message, String positiveText, String negativeText,
                                                 boolean cancelable, final ConfirmDialogListener listener) {
        // Every close, by either button or by cancelling, ends in onDismiss, after the button
        // callback when a button closed it.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(positiveText != null ? positiveText : context.getString(R.string.wp_generic_ok), (dialog, which) -> {
                    if (listener != null) {
                        listener.onPositiveClick(dialog, which);
                    }
                })
                .setNegativeButton(negativeText != null ? negativeText : context.getString(R.string.wp_generic_cancel), (dialog, which) -> {
                    if (listener != null) {
                        listener.onNegativeClick(dialog, which);
                    }
                })
                .setOnDismissListener(dialog -> {
                    if (listener != null) {
                        listener.onDismiss(dialog);
                    }
                })
                .show();
    }

    private static String text(Context context, int resId) {
        // 0 maps to null so the builders can tell none from a real string. For example, titleResId
        // 0 gives no title and positiveResId 0 gives the OK text.
        return resId == 0 ? null : context.getString(resId);
    }
}
