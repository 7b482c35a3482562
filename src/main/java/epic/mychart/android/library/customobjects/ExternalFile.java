package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import epic.mychart.android.library.utilities.DeviceUtil;

/**
 * A file of the app's own that other apps may read or write through the app's file provider, such
 * as a photo the camera takes or a copy of a file the user picked.
 */
public class ExternalFile implements Parcelable {
    public enum FileType {
        /**
         * In the temporary folder, which is emptied when the screen that made it closes.
         */
        TEMPORARY
    }

    private final FileType type;
    private File file;

    /**
     * A new, empty file with the given extension; {@link #exists()} is false if it could not be
     * made.
     */
    public ExternalFile(Context context, FileType type, String extension) {
        this.type = type;
        try {
            file = File.createTempFile("file", "." + extension, DeviceUtil.getTempFolder(context));
        } catch (IOException e) {
            file = null;
        }
    }

    protected ExternalFile(Parcel in) {
        type = FileType.valueOf(in.readString());
        String path = in.readString();
        file = path == null ? null : new File(path);
    }

    /**
     * A copy of what the URI points to, or null if it cannot be read.
     */
    public static ExternalFile fromUri(Context context, FileType type, Uri uri) {
        if (uri == null) {
            return null;
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        if (extension == null) {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        ExternalFile copy = new ExternalFile(context, type, extension == null || extension.isEmpty() ? "tmp" : extension);
        if (!copy.exists()) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy.file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            copy.file.delete();
            return null;
        }
        return copy;
    }

    /**
     * The file itself, in the app's storage; null if it could not be made.
     */
    public File getFile() {
        return file;
    }

    public boolean exists() {
        return file != null && file.exists();
    }

    /**
     * The file's content URI, which other apps are allowed to open.
     */
    public Uri getUri(Context context) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".imageshare", file);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(file == null ? null : file.getPath());
    }

    public static final Creator<ExternalFile> CREATOR = new Creator<ExternalFile>() {
        @Override
        public ExternalFile createFromParcel(Parcel in) {
            return new ExternalFile(in);
        }

        @Override
        public ExternalFile[] newArray(int size) {
            return new ExternalFile[size];
        }
    };
}
