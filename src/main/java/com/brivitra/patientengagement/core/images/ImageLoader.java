/*
 * Turns an image source into a drawable in one of three ways. A LocalImageDataSource returns its
 * drawable at once, and a URL already in the memory cache is wrapped and returned at once. Any
 * other URL is downloaded on a two-thread pool, cached, and reported on the main thread. A source
 * that is neither local nor carries a URL gets null at once. The cache is keyed by URL and shared
 * by every caller.
 */
package com.brivitra.patientengagement.core.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from their sources: a held drawable at once, a URL in the background with the
 * bitmaps kept in memory. The listener hears on the main thread, with null when the image could not
 * be had.
 */
public final class ImageLoader {
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Limited to 8 MiB of pixel data, because sizeOf counts each bitmap's bytes. For example, one
     * 1000 by 1000 ARGB_8888 bitmap at 4 bytes a pixel takes 4,000,000 of the 8,388,608 allowed.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ImageLoader() {
    }

    /**
     * The listener is called synchronously on the caller's thread for local, URL-less and cached
     * sources, and later on the main thread after a download.
     */
    public static void loadImage(Context context, final IImageDataSource source, final IImageLoaderListener listener) {
        if (source instanceof LocalImageDataSource) {
            listener.onImageLoaded(((LocalImageDataSource) source).getDrawable(), source);
            return;
        }
        if (!(source instanceof ICacheableImageDataSource) || ((ICacheableImageDataSource) source).getImageURL() == null) {
            listener.onImageLoaded(null, source);
            return;
        }
        final ICacheableImageDataSource remote = (ICacheableImageDataSource) source;
        // Only the application context is handed to the background task, so the caller's own
        // context is not held while the download runs.
        final Context appContext = context.getApplicationContext();
        final String url = remote.getImageURL();
        Bitmap cached = cache.get(url);
        if (cached != null) {
            listener.onImageLoaded(drawable(appContext, cached, remote), source);
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Bitmap bitmap = download(url);
            if (bitmap != null) {
                // A failed download is not cached, so the next request for the same URL tries
                // again.
                cache.put(url, bitmap);
            }
            main.post(() -> listener.onImageLoaded(bitmap == null ? null : drawable(appContext, bitmap, remote), source));
        });
    }

    private static BitmapDrawable drawable(Context context, Bitmap bitmap, ICacheableImageDataSource source) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // The tint goes on each new drawable while the cached bitmap stays untinted, so two
        // sources with one URL but different tints share a single bitmap.
        if (source.getTintColor() != null) {
            UiUtil.tintDrawable(drawable, source.getTintColor());
        }
        return drawable;
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", UserAgentProvider.getInstance().getUserAgent());
            // Any status other than 200 yields null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
