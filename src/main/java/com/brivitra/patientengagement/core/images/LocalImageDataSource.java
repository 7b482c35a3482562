/*
 * Wraps a drawable the app already has, given directly or loaded from a drawable resource, so
 * ImageLoader can hand it to the listener at once without loading anything.
 */
package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * An image that the app already holds.
 */
public class LocalImageDataSource implements IImageDataSource {
    private final BitmapDrawable drawable;

    public LocalImageDataSource(BitmapDrawable drawable) {
        this.drawable = drawable;
    }

    public LocalImageDataSource(Context context, int drawableResId) {
        this(UiUtil.loadBitmapDrawable(context, drawableResId));
    }

    public BitmapDrawable getDrawable() {
        return drawable;
    }
}
