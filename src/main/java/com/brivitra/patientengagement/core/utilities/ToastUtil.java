package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {
    private ToastUtil() {
    }

    /**
     * Thin wrappers over Toast.makeText. The toast comes back unshown, so the caller must call
     * show().
     */
    public static Toast makeText(Context context, int stringResId, int duration) {
        return Toast.makeText(context, stringResId, duration);
    }

    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    /**
     * A toast that reports a failure: it stays up long enough to be read whatever duration is
     * asked for.
     */
    public static Toast makeErrorToast(Context context, int stringResId, int duration) {
        return Toast.makeText(context, stringResId, Toast.LENGTH_LONG);
    }
}
