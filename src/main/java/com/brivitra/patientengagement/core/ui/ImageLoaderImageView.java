package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;

/**
 * An image view that shows an image from its source once loaded.
 */
public class ImageLoaderImageView extends ImageView {
    /**
     * Changes a loaded image before it is shown.
     */
    public interface DrawableTransform {
        Drawable transform(BitmapDrawable drawable);
    }

    private IImageDataSource source;

    public ImageLoaderImageView(Context context) {
        super(context);
    }

    public ImageLoaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageLoaderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Loads and shows the image. A later call wins over an earlier load still under way.
     *
     * @param placeholder shown while loading; may be null
     * @param error       shown when the image can't be had; may be null
     * @param listener    hears of the loaded image; may be null
     * @param transform   changes the image before it is shown; may be null
     */
    public void setImageDataSource(final IImageDataSource source, Drawable placeholder, final Drawable error,
                                   final IImageLoaderListener listener, final DrawableTransform transform) {
        // Recorded before loading, so the callback can tell whether a newer call has replaced it.
        this.source = source;
        setImageDrawable(placeholder);
        if (source == null) {
            // A null source shows the error drawable at once. Because the field is now null, any
            // earlier load's result is dropped.
            setImageDrawable(error);
            return;
        }
        ImageLoader.loadImage(getContext(), source, (image, loadedFrom) -> {
            // An identity check: a result for a source that is no longer current is discarded, and
            // the listener is not told.
            if (ImageLoaderImageView.this.source != source) {
                return;
            }
            if (image == null) {
                setImageDrawable(error);
            } else {
                setImageDrawable(transform == null ? image : transform.transform(image));
            }
            if (listener != null) {
                // The listener gets the untransformed image, and is also called with null when
                // loading failed.
                listener.onImageLoaded(image, loadedFrom);
            }
        });
    }
}
