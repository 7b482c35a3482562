package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import epic.mychart.android.library.custominterfaces.FileCopyCallback;
import epic.mychart.android.library.customobjects.PendingAttachment;

/**
 * The device: its files, camera and form, and what the app keeps about it.
 */
public final class DeviceUtil {
    /**
     * The request code of the screen where the user picks where to save a file; the activity that
     * asked writes the file to the place picked.
     */
    public static final int SAVE_FILE_REQUEST_CODE = 733;

    /**
     * Hears how asking the user where to save a file went.
     */
    public interface SaveFileCallback {
        /**
         * The user is being asked; the activity's result for {@link #SAVE_FILE_REQUEST_CODE}
         * follows.
         */
        void onSuccess();

        /**
         * The user can't be asked: the file is missing or nothing on the device picks a place.
         */
        void onFailure();

        /**
         * Called last, either way.
         */
        void onFinished();
    }

    private static final String TEMP_FOLDER = "temp";
    private static final String FILES_FOLDER = "files";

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

    /**
     * Copies a picked file into the app's storage, in the background: into the temporary folder,
     * or else a folder that stays.
     */
    public static void copyToLocal(Context context, PendingAttachment attachment, boolean temporary, FileCopyCallback callback) {
        final Context appContext = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                File folder = temporary ? getTempFolder(appContext) : new File(appContext.getFilesDir(), FILES_FOLDER);
                folder.mkdirs();
                String extension = attachment.getExtension();
                File copy = File.createTempFile("attachment", extension.isEmpty() ? null : "." + extension, folder);
                try (InputStream in = appContext.getContentResolver().openInputStream(attachment.getUri());
                     OutputStream out = new FileOutputStream(copy)) {
                    if (in == null) {
                        throw new FileNotFoundException(String.valueOf(attachment.getUri()));
                    }
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                attachment.setFile(copy);
                callback.onCopied(attachment);
                main.post(() -> callback.onComplete(attachment));
            } catch (IOException e) {
                main.post(() -> callback.onError(e));
            }
        });
    }

    /**
     * Asks the user where to save a copy of the file (the system's document picker, under the
     * request code {@link #SAVE_FILE_REQUEST_CODE}).
     *
     * @param name      the name offered for the copy, without extension
     * @param extension the file's extension, without the dot
     */
    public static void promptToSaveFile(Activity activity, String name, String extension, File file, SaveFileCallback callback) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(StringUtil.toLowerCase(extension));
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType == null ? "application/octet-stream" : mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, StringUtil.nullToEmpty(extension).isEmpty() ? name : name + "." + extension);
        if (file == null || !file.exists()) {
            callback.onFailure();
        } else {
            try {
                activity.startActivityForResult(intent, SAVE_FILE_REQUEST_CODE);
                callback.onSuccess();
            } catch (ActivityNotFoundException e) {
                callback.onFailure();
            }
        }
        callback.onFinished();
    }

    /**
     * Writes the content to the picked file, and closes its descriptor.
     */
    public static void writeToFileDescriptor(ParcelFileDescriptor descriptor, byte[] content) throws FileNotFoundException {
        if (descriptor == null || content == null) {
            throw new FileNotFoundException("nothing to write");
        }
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) {
            out.write(content);
        } catch (IOException e) {
            throw fileNotFound(e);
        }
    }

    /**
     * Copies the file to the picked file, and closes its descriptor.
     */
    public static void copyFileToDescriptor(ParcelFileDescriptor descriptor, File file) throws FileNotFoundException {
        if (descriptor == null) {
            throw new FileNotFoundException("no destination");
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) {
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
