package com.brivitra.patientengagement.core.utilities;

/**
 * What the device is doing on the app's behalf.
 */
public final class DeviceUtil {
    /**
     * Volatile because it may be set on one thread and read on another.
     */
    private static volatile boolean externalBrowserActive;

    private DeviceUtil() {
    }

    /**
     * Set while a page of the app is open in an external browser tab.
     */
    public static void setExternalBrowserActive(boolean active) {
        externalBrowserActive = active;
    }

    public static boolean isExternalBrowserActive() {
        return externalBrowserActive;
    }
}
