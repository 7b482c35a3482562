package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * A feed item with a picture: one of the app's icons by key, or an image at a URL.
 */
public class MediaFeedItem extends FeedItem {

    @SerializedName("MediaIconKey")
    private String mediaIconKey;

    @SerializedName("MediaUrl")
    private String mediaUrl;

    public String getMediaIconKey() {
        return mediaIconKey;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    /**
     * Only the cell differs; the texts, actions and audit fields all come from FeedItem.
     */
    @Override
    public int getCellLayoutId() {
        return R.layout.wp_feed_media_cell;
    }
}
