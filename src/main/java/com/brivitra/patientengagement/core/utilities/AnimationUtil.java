package com.brivitra.patientengagement.core.utilities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

public final class AnimationUtil {
    private AnimationUtil() {
    }

    /**
     * Shows the view, fading it in; a negative duration takes the system's short animation time.
     */
    public static void fadeIn(Context context, final View view, int duration) {
        // The view is already fully shown. Returning avoids restarting it from transparent, which
        // would flicker.
        if (view.getVisibility() == View.VISIBLE && view.getAlpha() == 1f) {
            return;
        }
        // Cancelling also stops a pending fadeOut end action, which would otherwise hide the view
        // after it had been shown.
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        // Clears any listener that an earlier caller left on the view's shared animator.
        view.animate().alpha(1f).setDuration(duration(context, duration)).setListener(null);
    }

    /**
     * Fades the view out and leaves it invisible, keeping its place in the layout.
     */
    public static void fadeOut(Context context, final View view, int duration) {
        // Views that are INVISIBLE or GONE are left as they are.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(duration(context, duration))
                .withEndAction(() -> view.setVisibility(View.INVISIBLE));
    }

    /**
     * An animator from the drawable's color to the new one; a running earlier animator is
     * cancelled first.
     */
    public static ObjectAnimator animateColor(ColorDrawable drawable, ObjectAnimator previous, int toColor, int durationMs) {
        if (previous != null) {
            previous.cancel();
        }
        // The caller must start the returned animator. "color" drives ColorDrawable.setColor, with
        // each ARGB channel interpolated separately.
        ObjectAnimator animator = ObjectAnimator.ofObject(drawable, "color", new ArgbEvaluator(), drawable.getColor(), toColor);
        animator.setDuration(durationMs);
        return animator;
    }

    private static long duration(Context context, int duration) {
        // A duration of zero stays zero, giving an immediate change.
        return duration < 0 ? context.getResources().getInteger(android.R.integer.config_shortAnimTime) : duration;
    }
}
