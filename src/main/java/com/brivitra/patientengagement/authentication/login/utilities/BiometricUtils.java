package com.brivitra.patientengagement.authentication.login.utilities;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Biometric login through the platform's own prompt, which this class uses only from Android 10
 * (API 29).
 */
public final class BiometricUtils {
    private BiometricUtils() {
    }

    /**
     * Whether the device has biometric hardware with a biometric enrolled.
     */
    public static boolean isBiometricAvailable(Context context) {
        // BiometricManager exists only from Q, so older devices count as having no biometric.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        BiometricManager manager = context.getSystemService(BiometricManager.class);
        return manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Asks the user for their biometric; onSuccess runs once they have shown it. A cancel or a
     * biometric that does not match does nothing.
     */
    public static void authenticate(Activity activity, String title, Runnable onSuccess) {
        // Both the cancel button and the callback run on the activity's main executor, so
        // onSuccess runs on the main thread. Errors and failed matches have no handler here.
        new BiometricPrompt.Builder(activity).setTitle(title)
                .setNegativeButton(activity.getString(android.R.string.cancel), activity.getMainExecutor(), (dialog, which) -> { })
                .build()
                .authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        onSuccess.run();
                    }
                });
    }
}
