/*
 * Builds alert dialog fragments: makeAlert stores the title, message and optional button color in
 * the arguments, and onCreateDialog builds an AlertDialog from them plus the buttons set on the
 * instance. The OrganizationContext overload finds a theme through the organization and delegates.
 * Buttons and the dismiss listener live in fields rather than the arguments, so they must be set
 * before the dialog is created, and a recreated fragment loses them.
 */
package com.brivitra.patientengagement.core.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;

/**
 * Alerts in the organization's colors.
 */
public final class AlertUtil {
    /**
     * Argument keys written by makeAlert and read by onCreateDialog.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String BUTTON_COLOR = "buttonColor";

    private AlertUtil() {
    }

    /**
     * @param theme gives the buttons' text color; null leaves the app's
     */
    public static AlertDialogFragment makeAlert(Context context, IPETheme theme, String title, String message, boolean cancelable) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        // Without a theme no color key is stored, and onCreateDialog leaves the button colors as
        // they are.
        if (theme != null) {
            args.putInt(BUTTON_COLOR, theme.getNeutralButtonTextColor(context));
        }
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    public static AlertDialogFragment makeAlert(Context context, OrganizationContext organizationContext, String title, String message, Boolean cancelable) {
        // A null context or organization gives no theme.
        IPETheme theme = organizationContext == null || organizationContext.getOrganization() == null
                ? null : organizationContext.getOrganization().getTheme();
        // A null cancelable counts as true.
        return makeAlert(context, theme, title, message, cancelable == null || cancelable);
    }

    public static class AlertDialogFragment extends DialogFragment {
        /**
         * Set after makeAlert and before the dialog is shown; onCreateDialog reads them once.
         */
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnDismissListener dismissListener;

        public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
        }

        public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
        }

        public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = requireArguments();
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                    .setTitle(args.getString(TITLE))
                    .setMessage(args.getString(MESSAGE));
            // A set positive button is used as given; with no buttons set at all a plain OK that
            // only closes the dialog is added, so the alert has at least one button.
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, positiveListener);
            } else if (negativeText == null) {
                builder.setPositiveButton(android.R.string.ok, null);
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, negativeListener);
            }
            final AlertDialog dialog = builder.create();
            // containsKey tells a stored color apart from no theme, since getInt would give 0 for
            // a missing key.
            if (args.containsKey(BUTTON_COLOR)) {
                final int color = args.getInt(BUTTON_COLOR);
                // The buttons exist only once the dialog is shown, so coloring waits for the show
                // listener; getButton gives null for a button that was not added.
                dialog.setOnShowListener(d -> {
                    for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                        Button button = dialog.getButton(which);
                        if (button != null) {
                            button.setTextColor(color);
                        }
                    }
                });
            }
            return dialog;
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            super.onDismiss(dialog);
            // Runs after the fragment's own dismissal handling and passes on the same dialog.
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }
    }
}
