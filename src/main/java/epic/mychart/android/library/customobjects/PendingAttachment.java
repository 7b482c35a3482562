package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * A photo or video the user picked or took for a message, before it is checked and becomes an
 * attachment.
 */
public class PendingAttachment {
    private final Uri uri;
    private File file;
    /**
     * Starts as an image; the caller must mark a video with setAttachmentType.
     */
    private Attachment.AttachmentType attachmentType = Attachment.AttachmentType.IMAGE;

    public PendingAttachment(Context context, ExternalFile externalFile) {
        uri = externalFile.getUri(context);
        file = externalFile.getFile();
    }

    /**
     * Where the content can be read, for other apps too.
     */
    public Uri getUri() {
        return uri;
    }

    /**
     * The path of the copy in the app's storage; empty while there is none.
     */
    public String getFilePath() {
        return file == null ? "" : file.getAbsolutePath();
    }

    public File getFile() {
        return file;
    }

    /**
     * Records the copy made in the app's storage.
     */
    public void setFile(File file) {
        this.file = file;
    }

    /**
     * The size in bytes, 0 when unknown.
     */
    public long getSize() {
        // File.length() is also 0 for a file that doesn't exist, so 0 doesn't prove there is no
        // copy.
        return file == null ? 0 : file.length();
    }

    /**
     * The file's extension in lower case, without the dot, such as "jpg"; empty when it has none.
     */
    public String getExtension() {
        // The copy's name is used when there is one; otherwise the URI's last path segment is
        // used, and a URI without one gives an empty name.
        String name = file != null ? file.getName() : StringUtil.nullToEmpty(uri.getLastPathSegment());
        int dot = name.lastIndexOf('.');
        // Takes the text after the last dot: "photo.final.JPG" gives "jpg", and a name ending in a
        // dot gives "".
        return dot < 0 ? "" : StringUtil.toLowerCase(name.substring(dot + 1));
    }

    public Attachment.AttachmentType getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(Attachment.AttachmentType attachmentType) {
        this.attachmentType = attachmentType;
    }
}
