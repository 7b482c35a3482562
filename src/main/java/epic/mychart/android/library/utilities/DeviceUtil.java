package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The device: its files, camera and form, and what the app keeps about it.
 */
public final class DeviceUtil {
    private static final String TEMP_FOLDER = "temp";

    private DeviceUtil() {
    }

    /**
     * Records the device's name as the devices list shows it, from its maker, model and system
     * version.
     */
    public static void updateDeviceInfo(Context context) {
        SharedPrefs.putString("DeviceInfo", Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
    }

    /**
     * Cleans up after a screen that is closing for good: the temporary files it made go.
     */
    public static void onActivityFinishing(Activity activity) {
        deleteTempFiles(activity);
    }

    /**
     * The folder for files that live only as long as the screen that made them.
     */
    public static File getTempFolder(Context context) {
        File folder = new File(context.getCacheDir(), TEMP_FOLDER);
        folder.mkdirs();
        return folder;
    }

    public static void deleteTempFiles(Context context) {
        File[] files = new File(context.getCacheDir(), TEMP_FOLDER).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static void writeToFileDescriptor(ParcelFileDescriptor descriptor, byte[] content) throws FileNotFoundException {
        if (descriptor == null || content == null) {
            throw new FileNotFoundException("nothing to write");
        }
        try (OutputStream out = new FileOutputStream(descriptor.getFileDescriptor())) {
            out.write(content);
        } catch (IOException e) {
            throw fileNotFound(e);
        }
    }

    public static void copyFileToDescriptor(ParcelFileDescriptor descriptor, File file) throws FileNotFoundException {
        if (descriptor == null) {
            throw new FileNotFoundException("no destination");
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(descriptor.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw fileNotFound(e);
        }
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Whether photos and videos taken by the camera app can be handed back to the app.
     */
    public static boolean isCaptureSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static FileNotFoundException fileNotFound(IOException cause) {
        FileNotFoundException e = new FileNotFoundException(cause.getMessage());
        e.initCause(cause);
        return e;
    }
}
