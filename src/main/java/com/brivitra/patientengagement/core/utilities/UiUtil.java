package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * Sizes, colors, drawables and portraits for the screens.
 */
public final class UiUtil {
    private UiUtil() {
    }

    public static float convertDpToPixels(Context context, float dp) {
        // For example, at density 2.0, 16 dp gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate keeps the tint off other drawables loaded from the same resource. wrap lets
            // DrawableCompat apply the tint on older platforms.
            DrawableCompat.setTint(DrawableCompat.wrap(drawable.mutate()), color);
        }
    }

    /**
     * The color that a theme attribute (such as colorPrimary) holds in the context's theme, or 0.
     */
    public static int getColorFromAttribute(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            // Recycled even when getColor throws.
            values.recycle();
        }
    }

    /**
     * A drawable resource as a bitmap; drawables that are not bitmaps (shapes, vectors) are drawn
     * into one at their own size.
     */
    public static BitmapDrawable loadBitmapDrawable(Context context, int drawableResId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable instanceof BitmapDrawable) {
            return (BitmapDrawable) drawable;
        }
        // Shapes without a size report -1, so the bitmap is at least 1 by 1. A missing drawable
        // gives a blank 1 by 1 bitmap.
        int width = Math.max(1, drawable == null ? 1 : drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable == null ? 1 : drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            // draw uses the bounds, which are empty until they are set.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(bitmap));
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * The source of an image at a URL, tinted with the color resource once loaded.
     *
     * @param baseUrl       resolves a relative URL; may be null
     * @param fallbackResId the drawable used when there is no URL; may be null
     * @return null when there is neither a URL nor a fallback
     */
    public static IImageDataSource getImageDataSource(Context context, String url, String baseUrl, Integer fallbackResId, int tintColorResId) {
        // A URL that is blank or only whitespace counts as no URL.
        if (StringUtils.isNullOrWhiteSpace(url)) {
            return fallbackResId == null ? null : new LocalImageDataSource(context, fallbackResId);
        }
        final String fullUrl = baseUrl == null ? url : resolve(baseUrl, url);
        // The tint color is resolved once, here, not when the image loads.
        final int tint = ContextCompat.getColor(context, tintColorResId);
        return new ICacheableImageDataSource() {
            @Override
            public String getImageURL() {
                return fullUrl;
            }

            @Override
            public Integer getTintColor() {
                return tint;
            }
        };
    }

    private static String resolve(String baseUrl, String url) {
        try {
            // An absolute url is kept as it is, and a relative one is joined onto the base. A
            // malformed base or URL returns url unchanged.
            return new java.net.URL(new java.net.URL(baseUrl), url).toString();
        } catch (java.net.MalformedURLException e) {
            return url;
        }
    }

    /**
     * Colors the menu's icons and titles with the theme's header text color.
     */
    public static void tintMenuItems(Context context, Menu menu, IPETheme theme) {
        if (theme == null || menu == null) {
            return;
        }
        int color = theme.getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            tintDrawable(item.getIcon(), color);
            if (item.getTitle() != null) {
                // The span covers the whole title and replaces any color it had before.
                SpannableString title = new SpannableString(item.getTitle());
                title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
                item.setTitle(title);
            }
        }
    }

    /**
     * A round portrait of the size given: the photo when there is one, else the name's initials on
     * the person's color.
     */
    public static Bitmap createPortrait(Context context, Bitmap photo, int color, String name, int sizePx) {
        // Sizes below 1 give a 1 by 1 portrait.
        int size = Math.max(1, sizePx);
        Bitmap portrait = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(portrait);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;
        if (photo != null) {
            BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The larger scale makes the photo cover the whole circle, cropping the overflow. For
            // example, a 200×100 photo at size 100 scales by 1 and shifts left by 50 px to centre
            // it.
            float scale = Math.max(size / (float) photo.getWidth(), size / (float) photo.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((size - photo.getWidth() * scale) / 2f, (size - photo.getHeight() * scale) / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(radius, radius, radius, paint);
            return portrait;
        }
        paint.setColor(color);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // The initials are 40% of the portrait's height, drawn in white on the person's color.
        paint.setTextSize(size * 0.4f);
        String initials = initials(name);
        // ascent is negative, so this baseline puts the middle of the text at the centre of the
        // circle.
        float y = radius - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(initials, radius, y, paint);
        return portrait;
    }

    /**
     * At most two letters, one from each of the first two words. For example, " mary jane smith "
     * gives "MJ", and null or blank gives "".
     */
    static String initials(String name) {
        StringBuilder initials = new StringBuilder();
        if (name != null) {
            for (String part : name.trim().split("\\s+")) {
                if (!part.isEmpty() && initials.length() < 2) {
                    // Works by code point, so a letter outside the Basic Multilingual Plane is
                    // never split in half.
                    initials.appendCodePoint(Character.toUpperCase(part.codePointAt(0)));
                }
            }
        }
        return initials.toString();
    }
}
