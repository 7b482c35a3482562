package com.brivitra.patientengagement.core.images;

/**
 * An image loaded from a URL, kept in memory once loaded.
 */
public interface ICacheableImageDataSource extends IImageDataSource {
    /**
     * The URL is the cache key. When it is null, ImageLoader answers null at once.
     */
    String getImageURL();

    /**
     * The color to tint the loaded image with, or null to leave it as it is.
     */
    default Integer getTintColor() {
        return null;
    }
}
