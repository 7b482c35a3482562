/*
 * Dialog of the viewers of a new message, built only from its arguments Bundle, so the lists and
 * setting also come back when the fragment is recreated. Only the Allowed confidentiality setting
 * gives tick boxes; any other setting shows a plain list with OK. OK hands the ticked viewers, in
 * displayed order, to the activity when the activity implements OnViewersSelectedListener.
 */
package epic.mychart.android.library.messages;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import epic.mychart.android.library.R;

/**
 * Lists who else can read a new message. When the server allows it, the user ticks the ones who
 * may, and the activity hears the choice.
 */
public class ViewerFragment extends DialogFragment {
    /**
     * Hears the viewers the user chose; the activity showing the fragment implements it.
     */
    public interface OnViewersSelectedListener {
        void onViewersSelected(ArrayList<MessageViewer> viewers);
    }

    private static final String ARG_DISPLAYED = "displayedViewers";
    private static final String ARG_SELECTED = "selectedViewers";
    private static final String ARG_CONFIDENTIALITY = "confidentialitySetting";

    /**
     * displayed must not be null, because onCreateDialog sizes its arrays from it; selected may be
     * null, and then no box starts ticked.
     */
    public static ViewerFragment newInstance(ArrayList<MessageViewer> displayed, ArrayList<MessageViewer> selected,
                                             GetMessageViewersResponse.ConfidentialitySetting confidentiality) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_DISPLAYED, displayed);
        args.putParcelableArrayList(ARG_SELECTED, selected);
        // A null setting is stored as NotAllowed, which makes the dialog read-only; the enum
        // travels by its name.
        args.putString(ARG_CONFIDENTIALITY, (confidentiality == null ? GetMessageViewersResponse.ConfidentialitySetting.NotAllowed : confidentiality).name());
        ViewerFragment fragment = new ViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final ArrayList<MessageViewer> displayed = args.getParcelableArrayList(ARG_DISPLAYED);
        ArrayList<MessageViewer> selected = args.getParcelableArrayList(ARG_SELECTED);
        // Compared by name, so only Allowed makes the list editable.
        boolean editable = GetMessageViewersResponse.ConfidentialitySetting.Allowed.name().equals(args.getString(ARG_CONFIDENTIALITY));

        String[] names = new String[displayed.size()];
        final boolean[] checked = new boolean[displayed.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = displayed.get(i).getName();
            // Membership uses MessageViewer.equals, which compares ids, so a selected viewer ticks
            // its box even when it is a different object with the same id.
            checked[i] = selected != null && selected.contains(displayed.get(i));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity()).setTitle(R.string.wp_compose_viewers_title);
        if (!editable) {
            // Read-only: tapping a name does nothing and OK only closes the dialog, so no listener
            // is told.
            return builder.setItems(names, null).setPositiveButton(R.string.wp_generic_ok, null).create();
        }
        // checked is the live state of the boxes; each tap writes into it and OK reads it.
        return builder.setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.wp_generic_ok, (dialog, which) -> {
                    ArrayList<MessageViewer> chosen = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            chosen.add(displayed.get(i));
                        }
                    }
                    // An activity that does not implement the listener gets nothing, and Cancel
                    // never reports a choice.
                    if (getActivity() instanceof OnViewersSelectedListener) {
                        ((OnViewersSelectedListener) getActivity()).onViewersSelected(chosen);
                    }
                })
                .setNegativeButton(R.string.wp_generic_cancel, null)
                .create();
    }
}
