/*
 * Shows a dialog with a date picker that starts on the given day and stops at the latest allowed
 * day, both passed as epoch milliseconds in the fragment's arguments. Pressing OK asks the hosting
 * activity's listener and closes the dialog only if the listener agrees or there is no listener.
 * Cancelling reports the sentinel year 0, month -1, day -1 instead. The activity is looked up at
 * each event rather than stored, so a recreated activity still hears the result.
 */
package epic.mychart.android.library.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Asks for a day, no later than a last day. The activity hears it as an
 * {@link OnDateSelectedListener}; when the picker is cancelled it hears year 0, month -1 and day -1.
 */
public class DatePickerFragment extends DialogFragment {
    private static final String ARG_DATE = "epic.mychart.android.library.fragments.DatePickerFragment#ARG_DATE";
    private static final String ARG_MAX_DATE = "epic.mychart.android.library.fragments.DatePickerFragment#ARG_MAX_DATE";

    public interface OnDateSelectedListener {
        /**
         * @param month 0 for January
         * @return true to close the picker, false to keep it open for another day
         */
        boolean onDateSelected(DatePickerFragment fragment, int year, int month, int day);
    }

    /**
     * Both dates must be non-null; they are stored as milliseconds so the fragment can be rebuilt
     * from its arguments after recreation.
     */
    public static DatePickerFragment newInstance(Date date, Date maxDate) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DATE, date.getTime());
        args.putLong(ARG_MAX_DATE, maxDate.getTime());
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The start day is read in the device's default time zone, so the picker shows the local
        // calendar day of that instant.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(requireArguments().getLong(ARG_DATE));
        final DatePicker picker = new DatePicker(requireContext());
        picker.setMaxDate(requireArguments().getLong(ARG_MAX_DATE));
        // The null listener means nothing is reported while the user scrolls; the chosen day is
        // read only when OK is pressed.
        picker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // cancel, unlike dismiss, makes the fragment's onCancel run, which sends
                        // the sentinel date.
                        dialogInterface.cancel();
                    }
                })
                .create();
        // The OK button is handled here, so the dialog stays open when the listener refuses.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button's handler is replaced once the dialog is shown. getMonth is 0-based,
                // so 5 March arrives as month 2.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnDateSelectedListener listener = getListener();
                        if (listener == null || listener.onDateSelected(DatePickerFragment.this, picker.getYear(), picker.getMonth(), picker.getDayOfMonth())) {
                            dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        OnDateSelectedListener listener = getListener();
        if (listener != null) {
            // 0, -1, -1 cannot be a real pick, since month and day are never negative. The return
            // value is ignored because the dialog is already closing.
            listener.onDateSelected(this, 0, -1, -1);
        }
    }

    private OnDateSelectedListener getListener() {
        return getActivity() instanceof OnDateSelectedListener ? (OnDateSelectedListener) getActivity() : null;
    }
}
