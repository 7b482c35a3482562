/*
 * Adds a media image to the default feed cell. The image source is resolved from the item's media
 * icon key, falling back to its media URL, and is shown centred inside a view whose maximum width
 * is 200 dp, converted to pixels for the current context.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.ImageSourceResolver;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MediaFeedItem;

/**
 * A FeedCell implementation for a MediaFeedItem which appends the media to the default feed cell.
 */
public class MediaFeedCell extends FeedCell {

    ImageLoaderImageView mediaImage;

    public MediaFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The icon key is tried first, and the URL only when the key resolves to nothing, so the
     * result is null when neither resolves.
     */
    private IImageDataSource resolveImageSource(String iconKey, String iconUrl)
    {
        IImageDataSource source = ImageSourceResolver.getImageDataSource(getContext(), iconKey);
        if (source == null) {
            source = ImageSourceResolver.getImageDataSource(getContext(), iconUrl);
        }
        return source;
    }

    @Override
    public void bind(AbstractFeedItem item) {
        super.bind(item);

        if (item instanceof MediaFeedItem) {
            MediaFeedItem mediaItem = (MediaFeedItem)item;
            IImageDataSource dataSource = resolveImageSource(mediaItem.getMediaIconKey(), mediaItem.getMediaUrl());

            // The source, null included, is passed through as resolved; the remaining arguments
            // are left null.
            mediaImage.setImageDataSource(dataSource, null, null,
                    null, null);
            mediaImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The 200 dp cap is converted to pixels for the current screen.
            mediaImage.setMaxWidth((int)UiUtil.convertDpToPixels(getContext(), 200f));

        }
    }

    @Override
    public void findViews() {
        // The base views are found first so that the base bind can use them.
        super.findViews();
        mediaImage = (ImageLoaderImageView) findViewById(R.id.wp_media_image);
    }

}
