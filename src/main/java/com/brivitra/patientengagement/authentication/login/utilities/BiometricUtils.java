package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.os.Build;

public final class BiometricUtils {
    private BiometricUtils() {
    }

    /**
     * Whether the device has biometric hardware with a biometric enrolled.
     */
    public static boolean isBiometricAvailable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        BiometricManager manager = context.getSystemService(BiometricManager.class);
        return manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
