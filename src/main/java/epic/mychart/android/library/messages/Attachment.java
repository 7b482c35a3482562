package epic.mychart.android.library.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.PendingAttachment;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * A file that goes with a message or comes from the document center: a photo or video the user
 * attached (read through its URI), or a document the server sent (held until written to a local
 * file).
 */
public class Attachment implements Parcelable {
    /**
     * For a server document, the type is derived from the extension; for a picked file, the
     * pending attachment supplies it.
     */
    public enum AttachmentType {
        IMAGE,
        VIDEO,
        PDF,
        OTHER;

        /**
         * The type of a document with the extension.
         */
        static AttachmentType fromExtension(String extension) {
            // Lower-cased first so the lookup matches "JPG" as well as "jpg".
            String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(StringUtil.toLowerCase(extension));
            // "pdf" is checked by name before the MIME lookup, so it is PDF however the device
            // maps it.
            if ("pdf".equalsIgnoreCase(extension)) {
                return PDF;
            } else if (mime != null && mime.startsWith("image/")) {
                return IMAGE;
            } else if (mime != null && mime.startsWith("video/")) {
                return VIDEO;
            }
            return OTHER;
        }
    }

    private static final String DOCUMENT_FOLDER = "documents";

    private AttachmentType attachmentType = AttachmentType.OTHER;
    private Uri uri;
    private String filePath = "";
    private String extension = "";
    private String label = "";
    private String fileName = "";
    private String displayName = "";
    private File localFile;
    private byte[] data;
    private Bitmap thumbnail;

    /**
     * The checked photo or video, with its thumbnail made (slow: not on the main thread).
     */
    public Attachment(Context context, PendingAttachment pending) {
        // The type and path must be set before the thumbnail is made, since getThumbnail reads
        // both.
        attachmentType = pending.getAttachmentType();
        uri = pending.getUri();
        filePath = pending.getFilePath();
        extension = pending.getExtension();
        thumbnail = getThumbnail(context);
    }

    /**
     * A document the server sent.
     *
     * @param fileName    the file's name, which may lack an extension
     * @param displayName the document's title
     * @param extension   the extension without the dot; may be empty
     * @param data        the file's content
     */
    public Attachment(String fileName, String displayName, String extension, byte[] data) {
        this.fileName = StringUtil.nullToEmpty(fileName);
        this.displayName = StringUtil.nullToEmpty(displayName);
        // The content must be set before setExtension, which derives the type only when there is
        // content; in the other order the type would stay OTHER.
        this.data = data;
        setExtension(extension);
    }

    /**
     * Reads in exactly the order writeToParcel writes. The content and thumbnail are not carried,
     * so after restoring, loadFile does nothing and getThumbnail makes the thumbnail again from
     * the path.
     */
    protected Attachment(Parcel in) {
        attachmentType = AttachmentType.valueOf(in.readString());
        uri = in.readParcelable(Uri.class.getClassLoader());
        filePath = in.readString();
        extension = in.readString();
        label = in.readString();
        fileName = in.readString();
        displayName = in.readString();
        String local = in.readString();
        localFile = local == null ? null : new File(local);
    }

    public AttachmentType getAttachmentType() {
        return attachmentType;
    }

    /**
     * The extension without the dot, such as "jpg"; empty when unknown.
     */
    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = StringUtil.toLowerCase(extension);
        // ".PDF" and "pdf" both end up as "pdf".
        if (this.extension.startsWith(".")) {
            this.extension = this.extension.substring(1);
        }
        if (data != null) {
            attachmentType = AttachmentType.fromExtension(this.extension);
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = StringUtil.nullToEmpty(label);
    }

    /**
     * Where the content can be read, for other apps too.
     */
    public Uri getUri() {
        return uri;
    }

    /**
     * The file's name with its extension.
     */
    public String getFileName() {
        // "report" with "pdf" gives "report.pdf"; "Report.PDF" with "pdf" stays as it is, because
        // the end is compared ignoring case.
        if (extension.isEmpty() || StringUtil.toLowerCase(fileName).endsWith("." + extension)) {
            return fileName;
        }
        return fileName + "." + extension;
    }

    /**
     * The document's title, or its file name when it has none.
     */
    public String getDisplayName() {
        return displayName.isEmpty() ? fileName : displayName;
    }

    /**
     * The local copy that {@link #loadFile} wrote; null before.
     */
    public File getLocalFile() {
        return localFile;
    }

    /**
     * Writes a document's content to a local file of the app's that other apps may be given to
     * read; the file is left null when it can't be written.
     */
    public void loadFile(Context context) {
        if (data == null) {
            return;
        }
        File folder = new File(context.getCacheDir(), DOCUMENT_FOLDER);
        // The result is ignored; a missing folder shows up as an IOException when the file is
        // opened.
        folder.mkdirs();
        // Characters not allowed in file names become "_", e.g. "a/b:c.pdf" becomes "a_b_c.pdf". A
        // later document with the same name overwrites the earlier file.
        String name = getFileName().replaceAll("[\\\\/:*?\"<>|]", "_");
        File file = new File(folder, name.isEmpty() ? "document" : name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            // Set before the URI is made, so the catch can clear it when FileProvider rejects the
            // file; a file that can't be shared counts as not written.
            localFile = file;
            // The authority must match the FileProvider declared for the app, and the cache
            // "documents" folder must be among its paths, or this throws IllegalArgumentException.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".imageshare", file);
        } catch (IOException | IllegalArgumentException e) {
            localFile = null;
        }
    }

    /**
     * A small picture of a photo or video, or null when none can be made.
     */
    public Bitmap getThumbnail(Context context) {
        // Made only once. Nothing is made without a file path, so server documents never get one.
        if (thumbnail == null && !StringUtil.nullToEmpty(filePath).isEmpty()) {
            int side = context.getResources().getDimensionPixelSize(R.dimen.wp_compose_attachmentside);
            if (attachmentType == AttachmentType.VIDEO) {
                thumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
            } else if (attachmentType == AttachmentType.IMAGE) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // Reads only the size. When the file can't be decoded, outWidth and outHeight are
                // -1, the loop below never runs, and the full decode returns null.
                BitmapFactory.decodeFile(filePath, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Halves while the next halving still leaves both sides at least `side`, so the
                // thumbnail never falls below it. With side 100 and a 1000x800 photo: 2, 4, 8 pass
                // (125x100), and 16 would give 62, so the sample size is 8. Only powers of two are
                // used because the decoder rounds other values down to one.
                while (bounds.outWidth / (options.inSampleSize * 2) >= side && bounds.outHeight / (options.inSampleSize * 2) >= side) {
                    options.inSampleSize *= 2;
                }
                thumbnail = BitmapFactory.decodeFile(filePath, options);
            }
        }
        return thumbnail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(attachmentType.name());
        dest.writeParcelable(uri, flags);
        dest.writeString(filePath);
        dest.writeString(extension);
        dest.writeString(label);
        dest.writeString(fileName);
        dest.writeString(displayName);
        // Only the path is written, so the file itself must still be there when the parcel is
        // read.
        dest.writeString(localFile == null ? null : localFile.getPath());
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
