/*
 * Spinner of message recipients that keeps its own copy of the items, so that each change of
 * selection can show the chosen recipient, with their display name, in the image view beside the
 * button.
 */
package epic.mychart.android.library.messages;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.customviews.SpinnerButton;

/**
 * Picks the recipient of a message; the image beside the button shows the one chosen.
 */
public class ProviderSpinnerButton extends SpinnerButton<MessageRecipient> {
    private final ProviderImageView providerImage;
    /**
     * Same order as the base class's items, so an index from getSelectedIndex() picks the same
     * recipient here.
     */
    private List<MessageRecipient> recipients = new ArrayList<>();

    public ProviderSpinnerButton(TextView button, int promptRes, ProviderImageView providerImage) {
        super(button, promptRes);
        this.providerImage = providerImage;
    }

    public ProviderImageView getProviderImage() {
        return providerImage;
    }

    @Override
    public void setItems(List<MessageRecipient> items) {
        // The copy is taken before the base class gets the items, so recipients already holds the
        // new list when a selection is next read.
        recipients = new ArrayList<>(items);
        super.setItems(items);
    }

    @Override
    public void setSelectedIndex(int index) {
        super.setSelectedIndex(index);
        // The index is read back from the base class. Any negative value means nothing is chosen
        // and clears the image.
        int selected = getSelectedIndex();
        if (selected >= 0) {
            MessageRecipient recipient = recipients.get(selected);
            providerImage.setProvider(recipient, recipient.getDisplayName(providerImage.getContext()));
        } else {
            providerImage.setProvider((MessageRecipient) null, null);
        }
    }
}
