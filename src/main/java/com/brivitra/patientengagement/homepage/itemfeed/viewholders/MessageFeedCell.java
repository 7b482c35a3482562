/*
 * Adds a message's subject to the default feed cell as semi-bold display text. When the body
 * preview is non-empty, it also shows a provider text bubble built from the preview, the
 * no-preview flag, the sender text and the item itself. A patient context is built only when the
 * cell's owner is a patient and is null otherwise; it is passed into the bubble's view model.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.ProviderTextBubbleControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MessageFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ProviderTextBubbleViewModel;

/**
 * A FeedCell implementation for an MessageFeedItem which appends message preview text to the default feed cell.
 *
 */
public class MessageFeedCell extends FeedCell {
    /**
     * Bubble for the body preview; bind shows or hides it for each item because cells are reused.
     */
    private ProviderTextBubbleControl textBubble;

    public MessageFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bind(AbstractFeedItem item) {
        super.bind(item);

        if (item instanceof MessageFeedItem)
        {
            MessageFeedItem messageItem = (MessageFeedItem)item;
            // Overrides the default text styling from the base bind with the subject in semi-bold.
            displayText.setSemiBoldText(messageItem.getSubjectDisplayText());

            // Uses the session's organization and first user, so the session must hold at least
            // one user when the owner is a patient.
            PatientContext patientContext = getContainerViewHolder().getOwner() instanceof IPEPatient ? ContextProvider.getInstance()
                    .getPatientContext(ContextProvider.getInstance().getSession().getOrganization(), ContextProvider.getInstance().getSession().getUsers().get(0), (IPEPatient)getContainerViewHolder().getOwner()) : null;

            // A null or empty preview hides the bubble; otherwise it is shown and given a fresh
            // view model.
            if (StringUtils.isNullOrEmpty(messageItem.getBodyPreviewDisplayText()))
            {
                textBubble.setVisibility(View.GONE);
            }
            else
            {
                textBubble.setVisibility(View.VISIBLE);
                // Beyond the preview, flag, sender, item and patient context, the other arguments
                // are fixed: -1, null, false and null.
                textBubble.setViewModel(
                        new ProviderTextBubbleViewModel(
                                messageItem.getBodyPreviewDisplayText(),
                                messageItem.hasNoPreview(),
                                messageItem.getSenderDisplayText(),
                                messageItem, -1, null, false, null, patientContext));
            }
        }
    }

    @Override
    public void findViews() {
        // The base findViews supplies displayText, which bind writes the subject into.
        super.findViews();
        textBubble = (ProviderTextBubbleControl)findViewById(R.id.wp_text_bubble_control);

    }
}
