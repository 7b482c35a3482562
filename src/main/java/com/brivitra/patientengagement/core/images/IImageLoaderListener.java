package com.brivitra.patientengagement.core.images;

import android.graphics.drawable.BitmapDrawable;

/**
 * ImageLoader calls this on the main thread after a download, and on the caller's thread for held
 * drawables, null URLs and cache hits.
 */
public interface IImageLoaderListener {
    /**
     * @param image the image, or null when it could not be loaded
     * @param source where it came from
     */
    void onImageLoaded(BitmapDrawable image, IImageDataSource source);
}
