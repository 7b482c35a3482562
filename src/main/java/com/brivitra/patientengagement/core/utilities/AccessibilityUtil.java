/*
 * Asks the system accessibility manager whether it is on, and sends announcements through it only
 * when it is.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

public final class AccessibilityUtil {
    private AccessibilityUtil() {
    }

    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A missing manager counts as disabled.
        return manager != null && manager.isEnabled();
    }

    /**
     * Has the screen reader, when one is on, speak the string.
     */
    public static void announceForAccessibility(Context context, int stringResId) {
        if (!isAccessibilityEnabled(context)) {
            return;
        }
        // Fetched again after the check, which has already shown it is not null.
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        // The resource is resolved through the context, so the spoken text follows its locale.
        event.getText().add(context.getString(stringResId));
        manager.sendAccessibilityEvent(event);
    }
}
