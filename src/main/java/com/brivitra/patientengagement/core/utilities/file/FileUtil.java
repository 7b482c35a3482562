/*
 * Works out which ways of picking a file fit the accepted types and shows a dialog of them, or
 * skips the dialog when only one fits. Before a camera choice it asks for the camera permission
 * where that is needed. The activity must implement FileChooserTypeSelectionListener and hears the
 * choice either at once or after the permission answer comes back through
 * onRequestPermissionsResult. The request code of that answer is the chosen type's value. The
 * intent builders then give the camera or content-picker intent for that choice, and
 * createImageUri gives the file a photo is written to.
 */
package com.brivitra.patientengagement.core.utilities.file;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.UserContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Picking a file, photo or video to attach, or taking one with the camera.
 */
public final class FileUtil {
    /**
     * Hears which way of picking the user chose.
     */
    public interface FileChooserTypeSelectionListener {
        /**
         * Called with the chosen way, only after any camera permission it needs has been granted.
         */
        void onFileChooserTypeSelected(FileChooserType type);

        /**
         * The user closed the choice without picking.
         */
        default void onCancelled() {
        }
    }

    private FileUtil() {
    }

    /**
     * The ways of picking that fit the accepted types (MIME types or file extensions): photos
     * for images, videos for video, and files otherwise.
     */
    public static Set<FileChooserType> getFileChooserTypes(String[] acceptTypes) {
        // Insertion order becomes the dialog's order, and the set drops repeats, so two image
        // types still add each photo way once.
        Set<FileChooserType> types = new LinkedHashSet<>();
        // Stays true until some accept entry converts to a MIME type, so null, empty or all-blank
        // accept types offer every way; for example {"image/png", ""} skips the blank entry and
        // yields just ImageTaker and ImageChooser.
        boolean any = true;
        if (acceptTypes != null) {
            for (String accept : acceptTypes) {
                String mime = toMimeType(accept);
                if (mime == null) {
                    continue;
                }
                any = false;
                if (mime.startsWith("image/")) {
                    types.add(FileChooserType.ImageTaker);
                    types.add(FileChooserType.ImageChooser);
                } else if (mime.startsWith("video/")) {
                    types.add(FileChooserType.VideoTaker);
                    types.add(FileChooserType.VideoChooser);
                } else {
                    types.add(FileChooserType.FileChooser);
                }
            }
        }
        // EnumSet.allOf lists the ways in declaration order.
        return any ? EnumSet.allOf(FileChooserType.class) : types;
    }

    /**
     * Lets the user pick one of the ways; the activity, a {@link FileChooserTypeSelectionListener},
     * hears the choice, once the camera permission is granted where the choice needs it.
     */
    public static void showFileChooserTypeSelection(final Activity activity, Set<FileChooserType> types) {
        // The activity must implement the listener or this cast throws ClassCastException; the
        // cancel handler below reports through it.
        final FileChooserTypeSelectionListener listener = (FileChooserTypeSelectionListener) activity;
        final List<FileChooserType> choices = new ArrayList<>(types);
        // A single fitting way goes straight to choose, which may still ask for the camera
        // permission first.
        if (choices.size() == 1) {
            choose(activity, choices.get(0));
            return;
        }
        // Labels are built in the same order as choices, so the dialog's index which maps back to
        // the right type.
        String[] labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = activity.getString(label(choices.get(i)));
        }
        new AlertDialog.Builder(activity)
                .setItems(labels, (dialog, which) -> choose(activity, choices.get(which)))
                .setOnCancelListener(dialog -> listener.onCancelled())
                .show();
    }

    /**
     * Passes on the answer to the camera permission request that a choice made.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity, UserContext userContext) {
        // choose uses the type's value as the request code, so a code from any other permission
        // request maps to null and is ignored here.
        FileChooserType type = FileChooserType.fromValue(requestCode);
        if (type == null || !(activity instanceof FileChooserTypeSelectionListener)) {
            return;
        }
        FileChooserTypeSelectionListener listener = (FileChooserTypeSelectionListener) activity;
        // An empty grantResults, as when the request is interrupted, counts as a denial; only the
        // first result is checked because choose asks for the camera alone.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listener.onFileChooserTypeSelected(type);
        } else {
            listener.onCancelled();
        }
    }

    /**
     * A new, empty file for the camera to write a photo to, shared through the app's file
     * provider.
     */
    public static Uri createImageUri(Context context) {
        // The file goes under the cache directory's images folder, and createTempFile adds a
        // unique part between "photo" and ".jpg", so each call gets a new file; the authority must
        // match a FileProvider the app declares, otherwise getUriForFile throws
        // IllegalArgumentException and null is returned, as it is for an IOException.
        try {
            File dir = new File(context.getCacheDir(), "images");
            dir.mkdirs();
            File file = File.createTempFile("photo", ".jpg", dir);
            return FileProvider.getUriForFile(context, context.getPackageName() + ".imageshare", file);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    public static Intent getImageCaptureIntent(Context context, Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grant flags let the camera app write the photo into the provider URI given as
        // output.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent getVideoCaptureIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    public static Intent getImageChooserIntent(String[] acceptTypes) {
        return contentIntent("image/*", acceptTypes);
    }

    public static Intent getVideoChooserIntent(String[] acceptTypes) {
        return contentIntent("video/*", acceptTypes);
    }

    /**
     * Accept types are not used here, so any file can be picked.
     */
    public static Intent getFileChooserIntent() {
        return contentIntent("*/*", null);
    }

    private static Intent contentIntent(String type, String[] acceptTypes) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        if (acceptTypes != null) {
            List<String> mimes = new ArrayList<>();
            for (String accept : acceptTypes) {
                String mime = toMimeType(accept);
                if (mime != null) {
                    mimes.add(mime);
                }
            }
            // When nothing converts, no extra is added and the broad type alone applies.
            if (!mimes.isEmpty()) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
            }
        }
        return intent;
    }

    private static void choose(Activity activity, FileChooserType type) {
        // Only the two camera ways may need the permission; the choosers go straight to the
        // listener.
        boolean camera = type == FileChooserType.ImageTaker || type == FileChooserType.VideoTaker;
        if (camera && needsCameraPermission(activity)) {
            // The type's value is the request code so that onRequestPermissionsResult can recover
            // the type.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, type.getValue());
            return;
        }
        ((FileChooserTypeSelectionListener) activity).onFileChooserTypeSelected(type);
    }

    /**
     * True only when the app's manifest requests CAMERA and it is not yet granted; an undeclared
     * permission is never asked for, and a failed lookup of the app's own package gives false.
     */
    private static boolean needsCameraPermission(Activity activity) {
        try {
            String[] requested = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            boolean declared = false;
            if (requested != null) {
                for (String permission : requested) {
                    declared |= Manifest.permission.CAMERA.equals(permission);
                }
            }
            return declared && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Null or blank gives null; a trimmed, lowercased value containing "/" is taken as a MIME type
     * as it stands, wildcards included; anything else is an extension with an optional leading
     * dot, and one the map doesn't know becomes application/octet-stream, which counts as a file
     * rather than a photo or video.
     */
    private static String toMimeType(String accept) {
        if (accept == null || accept.trim().isEmpty()) {
            return null;
        }
        String a = accept.trim().toLowerCase();
        if (a.contains("/")) {
            return a;
        }
        if (a.startsWith(".")) {
            a = a.substring(1);
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(a);
        return mime == null ? "application/octet-stream" : mime;
    }

    private static int label(FileChooserType type) {
        switch (type) {
            case ImageTaker:
                return R.string.wp_file_chooser_take_photo;
            case ImageChooser:
                return R.string.wp_file_chooser_choose_photo;
            case VideoTaker:
                return R.string.wp_file_chooser_take_video;
            case VideoChooser:
                return R.string.wp_file_chooser_choose_video;
            default:
                return R.string.wp_file_chooser_choose_file;
        }
    }
}
