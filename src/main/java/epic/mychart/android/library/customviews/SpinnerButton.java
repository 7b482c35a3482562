package epic.mychart.android.library.customviews;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A text view that picks one of a list of items: tapped, it offers the items in a dialog and then
 * shows the chosen one, or the prompt while none is chosen.
 */
public class SpinnerButton<T> {
    private final TextView button;
    private int promptRes;
    private final List<T> items = new ArrayList<>();
    /**
     * -1 means nothing is chosen; any other value is a valid index into items.
     */
    private int selectedIndex = -1;
    private View.OnClickListener onItemSelectedListener;
    private AlertDialog dialog;

    public SpinnerButton(TextView button, int promptRes) {
        this.button = button;
        this.promptRes = promptRes;
        button.setText(promptRes);
    }

    /**
     * Changes the prompt, which shows while no item is chosen.
     */
    public void setPrompt(int promptRes) {
        this.promptRes = promptRes;
        // Reapplying the index refreshes the text, so the new prompt shows only when nothing is
        // chosen.
        setSelectedIndex(selectedIndex);
    }

    public TextView getButton() {
        return button;
    }

    public void setItems(List<T> items) {
        this.items.clear();
        // Copies the items, so later changes to the caller's list don't reach the dialog.
        this.items.addAll(items);
        // The choice is kept by position, not by item; a shorter list can drop it back to -1 and
        // the prompt.
        setSelectedIndex(selectedIndex);
    }

    /**
     * Hears each choice; it gets the button.
     */
    public void setOnItemSelectedListener(View.OnClickListener listener) {
        onItemSelectedListener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Chooses the item at the index; an index outside the items shows the prompt again.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index >= 0 && index < items.size() ? index : -1;
        if (selectedIndex < 0) {
            button.setText(promptRes);
        } else {
            // The text comes from String.valueOf, so toString decides it and a null item shows
            // "null".
            button.setText(String.valueOf(items.get(selectedIndex)));
        }
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Offers the items, titled with the prompt.
     */
    public void showDialog(Activity activity, View anchor) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = String.valueOf(items.get(i));
        }
        // With -1, the list opens with nothing checked. The new dialog replaces any earlier one in
        // the field, and isDialogShowing reports on it.
        dialog = new AlertDialog.Builder(activity).setTitle(promptRes).setSingleChoiceItems(names, selectedIndex, (d, which) -> {
            // The choice is stored and the dialog closed before the listener runs, so the listener
            // reads the new index.
            setSelectedIndex(which);
            d.dismiss();
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onClick(button);
            }
        }).show();
    }
}
