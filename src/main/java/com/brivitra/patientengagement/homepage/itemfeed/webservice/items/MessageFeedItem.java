package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * A feed item for a message that arrived: its subject, who sent it and the start of its text.
 */
public class MessageFeedItem extends FeedItem implements ProviderTextBubbleViewModel.PhotoSource {

    @SerializedName("SubjectDisplayText")
    private String subjectDisplayText;

    @SerializedName("BodyPreviewDisplayText")
    private String bodyPreviewDisplayText;

    /**
     * A missing HasNoPreview reads as false, so the preview is then taken as the message's own
     * words.
     */
    @SerializedName("HasNoPreview")
    private boolean hasNoPreview;

    @SerializedName("SenderDisplayText")
    private String senderDisplayText;

    @SerializedName("SenderPhotoUrl")
    private String senderPhotoUrl;

    public String getSubjectDisplayText() {
        return subjectDisplayText;
    }

    /**
     * When the message has no text to preview, a stand-in such as "Sent you an attachment".
     */
    public String getBodyPreviewDisplayText() {
        return bodyPreviewDisplayText;
    }

    /**
     * Whether the preview text is a stand-in rather than the message's own words.
     */
    public boolean hasNoPreview() {
        return hasNoPreview;
    }

    public String getSenderDisplayText() {
        return senderDisplayText;
    }

    /**
     * Meets PhotoSource, so the item itself can be the photo source of a
     * ProviderTextBubbleViewModel.
     */
    @Override
    public String getSenderPhotoUrl() {
        return senderPhotoUrl;
    }

    @Override
    public int getCellLayoutId() {
        return R.layout.wp_feed_message_cell;
    }
}
