package epic.mychart.android.library.general;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The colors that tell the people of a session apart: each person has an index into the
 * organization's palette; the organization's default index stands for people without one.
 */
public class PersonColorScheme {
    private final WebServer server;

    public PersonColorScheme(WebServer server) {
        this.server = server;
    }

    /**
     * The palette's color at the index, or 0 when the index is outside it.
     */
    public int getColorForIndex(Context context, int index) {
        // The typed array must be recycled after use, hence the finally.
        TypedArray palette = context.getResources().obtainTypedArray(R.array.wp_person_colors);
        try {
            // A 0 stands for "no color", so a palette entry that is itself 0 reads as missing.
            return index >= 0 && index < palette.length() ? palette.getColor(index, 0) : 0;
        } finally {
            palette.recycle();
        }
    }

    public int getDefaultColor(Context context, AuthenticateResponse user) {
        int color = getColorForIndex(context, server.getDefaultColor());
        // When the organization's default index is outside the palette, the first palette color is
        // used.
        return color != 0 ? color : getColorForIndex(context, 0);
    }

    /**
     * Black or white, whichever reads better on the palette's color; 0 outside the palette.
     */
    public int getTextColorForIndex(Context context, int index) {
        int color = getColorForIndex(context, index);
        return color == 0 ? 0 : textColorOn(color);
    }

    public int getDefaultTextColor(Context context, AuthenticateResponse user) {
        return textColorOn(getDefaultColor(context, user));
    }

    static int textColorOn(int color) {
        // The result is a luminance from 0 to 1. For #FFCC00 it is about 0.77, giving black; for
        // #3366CC it is about 0.39, giving white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.6 ? Color.BLACK : Color.WHITE;
    }
}
