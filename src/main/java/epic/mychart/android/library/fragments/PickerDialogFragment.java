/*
 * Shows a single-choice list of every DayWeekMonthYear value, with the current one checked; that
 * value is passed in by enum name through the arguments. Tapping an item tells the hosting
 * activity's listener and closes the dialog. Any dismissal, with or without a pick, then tells the
 * listener that the picker is gone.
 */
package epic.mychart.android.library.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;

/**
 * Asks by which span (day, week, month or year) to show a history. The activity hears the choice
 * as a {@link Listener}.
 */
public class PickerDialogFragment extends DialogFragment {
    private static final String ARG_SELECTED = "epic.mychart.android.library.fragments.PickerDialogFragment#ARG_SELECTED";

    /**
     * Hears what was picked, and that the picker is gone (picked or not).
     */
    public interface Listener {
        void onPickerDismissed();

        void onDayWeekMonthYearSelected(DayWeekMonthYear type);
    }

    public static PickerDialogFragment newInstance(DayWeekMonthYear selected) {
        PickerDialogFragment fragment = new PickerDialogFragment();
        Bundle args = new Bundle();
        // The enum is kept by name so it survives recreation; selected must be non-null.
        args.putString(ARG_SELECTED, selected.name());
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DayWeekMonthYear[] values = DayWeekMonthYear.values();
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Labels are built in values() order, so a list position and an ordinal are the same
            // number, and values[which] maps a tap back to its enum.
            labels[i] = getString(values[i].getLabelResId());
        }
        // valueOf throws if the stored name matches no constant.
        int selected = DayWeekMonthYear.valueOf(requireArguments().getString(ARG_SELECTED)).ordinal();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.wp_trackmyhealth_choose_period)
                .setSingleChoiceItems(labels, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Listener listener = getListener();
                        if (listener != null) {
                            listener.onDayWeekMonthYearSelected(values[which]);
                        }
                        // Dismissing after the callback means the pick reaches the listener before
                        // onPickerDismissed does.
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs however the dialog closed, so onPickerDismissed is the only signal the activity
        // gets when the user backs out without picking.
        Listener listener = getListener();
        if (listener != null) {
            listener.onPickerDismissed();
        }
    }

    private Listener getListener() {
        return getActivity() instanceof Listener ? (Listener) getActivity() : null;
    }
}
