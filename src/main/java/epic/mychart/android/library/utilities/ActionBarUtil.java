package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import epic.mychart.android.library.R;

/**
 * The action bar, status bar and small screen chores that the activities share.
 */
public final class ActionBarUtil {
    private ActionBarUtil() {
    }

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    /**
     * A color as the options write it: "RRGGBB" or "AARRGGBB", with or without "#"; six digits are
     * opaque. 0 when the text is not a color.
     */
    public static int parseColor(String value) {
        if (value == null) {
            return 0;
        }
        // Surrounding spaces are dropped first, then one leading "#".
        String hex = value.trim().startsWith("#") ? value.trim().substring(1) : value.trim();
        try {
            // Six digits get alpha FF: "336699" gives 0xFF336699. Text that is not hex throws
            // IllegalArgumentException and gives 0.
            if (hex.length() == 6) {
                return Color.parseColor("#" + hex);
            }
            if (hex.length() == 8) {
                // Parsed as a long, since "FF000000" and the like exceed an int. The cast keeps
                // the low 32 bits, so "80FF0000" gives 0x80FF0000, a negative int.
                // NumberFormatException is an IllegalArgumentException, so bad digits also give 0.
                return (int) Long.parseLong(hex, 16);
            }
        } catch (IllegalArgumentException e) {
            return 0;
        }
        // Any other length gives 0. Since 0 is also fully transparent black, a 0 result cannot
        // tell "#00000000" from no color.
        return 0;
    }

    /**
     * Tells the user that an action could not be done.
     */
    public static void showActionFailed(Activity activity) {
        Toast.makeText(activity, R.string.wp_generic_action_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Tells the user that another action is still under way.
     */
    public static void showActionInProgress(Activity activity) {
        Toast.makeText(activity, R.string.wp_generic_action_in_progress, Toast.LENGTH_SHORT).show();
    }

    /**
     * Puts the drawable, tinted and of the size given, before the text.
     */
    public static void setTintedDrawable(Context context, TextView view, int drawableResId, int sizePx, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable == null) {
            return;
        }
        // mutate keeps the tint off every other user of the same drawable resource. wrap lets
        // DrawableCompat tint it on every API level.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, color);
        // Needed because setCompoundDrawablesRelative draws with the drawable's own bounds, which
        // start empty.
        drawable.setBounds(0, 0, sizePx, sizePx);
        view.setCompoundDrawablesRelative(drawable, null, null, null);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The action bar's custom view, with a container at its end for the screen's own controls.
     */
    public static View createCustomView(Activity activity) {
        // Inflated with no parent, so the layout's root layout params do not apply until the view
        // is added somewhere.
        return LayoutInflater.from(activity).inflate(R.layout.wp_actionbar_custom, null);
    }
}
