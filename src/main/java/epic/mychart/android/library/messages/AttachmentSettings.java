/*
 * Holds the server's limits for message attachments, filled either by parse from a settings
 * element or by the Parcel constructor when the object crosses an Intent or saved state. parse
 * reads each known child tag, matched without regard to case, into its field; tags it doesn't know
 * leave the fields untouched. The two extension lists back isImageExtensionAllowed and
 * isVideoExtensionAllowed, which both compare through isListed. Until parsed, the counts and sizes
 * are 0, both booleans false and both lists empty, so no photo, video or extension is allowed.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;

/**
 * The server's rules for the photos and videos attached to a message: how many, of which file
 * types, and how large (in bytes).
 */
public class AttachmentSettings implements XmlParsable, Parcelable {
    private int maxAttachments;
    private boolean allowsPhotos;
    private boolean allowsVideos;
    private final ArrayList<String> imageExtensions = new ArrayList<>();
    private final ArrayList<String> videoExtensions = new ArrayList<>();
    private long maxImageSize;
    private long maxVideoSize;

    public AttachmentSettings() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    protected AttachmentSettings(Parcel in) {
        maxAttachments = in.readInt();
        allowsPhotos = in.readInt() != 0;
        allowsVideos = in.readInt() != 0;
        // Reads into the final lists in place rather than replacing them.
        in.readStringList(imageExtensions);
        in.readStringList(videoExtensions);
        maxImageSize = in.readLong();
        maxVideoSize = in.readLong();
    }

    public int getMaxAttachments() {
        return maxAttachments;
    }

    public boolean allowsPhotos() {
        return allowsPhotos;
    }

    public boolean allowsVideos() {
        return allowsVideos;
    }

    /**
     * The file extensions of the images allowed, without dots, such as "jpg".
     */
    public List<String> getImageExtensions() {
        // Returns the held list itself, so a caller that changes it changes these settings.
        return imageExtensions;
    }

    public List<String> getVideoExtensions() {
        return videoExtensions;
    }

    public long getMaxImageSize() {
        return maxImageSize;
    }

    public long getMaxVideoSize() {
        return maxVideoSize;
    }

    public boolean isImageExtensionAllowed(String extension) {
        return isListed(imageExtensions, extension);
    }

    public boolean isVideoExtensionAllowed(String extension) {
        return isListed(videoExtensions, extension);
    }

    /**
     * Whether the extension is in the list, regardless of case and of a leading dot.
     */
    private static boolean isListed(List<String> extensions, String extension) {
        // Lower-cases and strips one leading dot, so ".JPG" becomes "jpg" and matches an entry of
        // "jpg" or "JPG".
        String wanted = StringUtil.toLowerCase(extension);
        if (wanted.startsWith(".")) {
            wanted = wanted.substring(1);
        }
        for (String allowed : extensions) {
            // An empty extension never matches, even when the list holds an empty entry.
            if (!wanted.isEmpty() && wanted.equals(StringUtil.toLowerCase(allowed))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void parse(XmlPullParser parser, String elementName) throws XmlPullParserException, IOException {
        XmlParserUtil.readChildren(parser, elementName, name -> {
            switch (StringUtil.toLowerCase(name)) {
                case "maxattachments":
                    // The number is narrowed to int; text that isn't a whole number gives 0, that
                    // is no attachments.
                    maxAttachments = (int) readNumber(parser);
                    break;
                case "allowsphotos":
                    // parseBoolean is true only for "true" in any case, so "1" or "yes" reads as
                    // false.
                    allowsPhotos = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "allowsvideos":
                    allowsVideos = Boolean.parseBoolean(parser.nextText().trim());
                    break;
                case "imageextensions":
                    // Collects the element's strings into the held list.
                    XmlParserUtil.readStrings(parser, XmlPullParser.START_TAG, imageExtensions, name);
                    break;
                case "videoextensions":
                    XmlParserUtil.readStrings(parser, XmlPullParser.START_TAG, videoExtensions, name);
                    break;
                case "maximagesize":
                    maxImageSize = readNumber(parser);
                    break;
                case "maxvideosize":
                    maxVideoSize = readNumber(parser);
                    break;
                default:
                    break;
            }
        });
    }

    private static long readNumber(XmlPullParser parser) throws XmlPullParserException, IOException {
        try {
            // Surrounding whitespace is trimmed first, so " 5242880 " gives 5242880; an empty or
            // non-numeric text gives 0 instead of failing the whole parse.
            return Long.parseLong(parser.nextText().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxAttachments);
        // Booleans go as 1 or 0, which the Parcel constructor turns back with != 0.
        dest.writeInt(allowsPhotos ? 1 : 0);
        dest.writeInt(allowsVideos ? 1 : 0);
        dest.writeStringList(imageExtensions);
        dest.writeStringList(videoExtensions);
        dest.writeLong(maxImageSize);
        dest.writeLong(maxVideoSize);
    }

    public static final Creator<AttachmentSettings> CREATOR = new Creator<AttachmentSettings>() {
        @Override
        public AttachmentSettings createFromParcel(Parcel in) {
            return new AttachmentSettings(in);
        }

        @Override
        public AttachmentSettings[] newArray(int size) {
            return new AttachmentSettings[size];
        }
    };
}
