package epic.mychart.android.library.utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.customobjects.PendingAttachment;

/**
 * Checks that a file's first bytes fit the type its extension claims, so that a renamed file of
 * another kind is not sent as a photo or video.
 */
public final class FileSignatureUtil {
    /**
     * A signature: the bytes expected at an offset of the file (-1: any byte).
     */
    private static final class Signature {
        final int offset;
        final int[] bytes;

        Signature(int offset, int... bytes) {
            this.offset = offset;
            this.bytes = bytes;
        }

        boolean matches(byte[] header, int length) {
            if (offset + bytes.length > length) {
                return false;
            }
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] >= 0 && (header[offset + i] & 0xFF) != bytes[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final int HEADER_LENGTH = 16;
    private static final Map<String, Signature[]> SIGNATURES = new HashMap<>();

    static {
        Signature[] jpeg = {new Signature(0, 0xFF, 0xD8, 0xFF)};
        Signature[] isoMedia = {new Signature(4, 'f', 't', 'y', 'p')};
        Signature[] tiff = {new Signature(0, 'I', 'I', 0x2A, 0x00), new Signature(0, 'M', 'M', 0x00, 0x2A)};
        Signature[] mpeg = {new Signature(0, 0x00, 0x00, 0x01, 0xBA), new Signature(0, 0x00, 0x00, 0x01, 0xB3)};
        Signature[] matroska = {new Signature(0, 0x1A, 0x45, 0xDF, 0xA3)};
        SIGNATURES.put("jpg", jpeg);
        SIGNATURES.put("jpeg", jpeg);
        SIGNATURES.put("png", new Signature[]{new Signature(0, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)});
        SIGNATURES.put("gif", new Signature[]{new Signature(0, 'G', 'I', 'F', '8', -1, 'a')});
        SIGNATURES.put("bmp", new Signature[]{new Signature(0, 'B', 'M')});
        SIGNATURES.put("tif", tiff);
        SIGNATURES.put("tiff", tiff);
        SIGNATURES.put("webp", new Signature[]{new Signature(0, 'R', 'I', 'F', 'F', -1, -1, -1, -1, 'W', 'E', 'B', 'P')});
        SIGNATURES.put("heic", isoMedia);
        SIGNATURES.put("mp4", isoMedia);
        SIGNATURES.put("m4v", isoMedia);
        SIGNATURES.put("mov", isoMedia);
        SIGNATURES.put("3gp", isoMedia);
        SIGNATURES.put("avi", new Signature[]{new Signature(0, 'R', 'I', 'F', 'F', -1, -1, -1, -1, 'A', 'V', 'I', ' ')});
        SIGNATURES.put("wmv", new Signature[]{new Signature(0, 0x30, 0x26, 0xB2, 0x75)});
        SIGNATURES.put("mpg", mpeg);
        SIGNATURES.put("mpeg", mpeg);
        SIGNATURES.put("mkv", matroska);
        SIGNATURES.put("webm", matroska);
    }

    private FileSignatureUtil() {
    }

    /**
     * Whether the file's type has no known signature, so that it can't be checked.
     */
    public static boolean isSignatureCheckExempt(PendingAttachment attachment) {
        return !SIGNATURES.containsKey(attachment.getExtension());
    }

    /**
     * Whether the file begins as one of the extensions' files do; false when it can't be read.
     */
    public static boolean hasMatchingSignature(PendingAttachment attachment, List<String> extensions) {
        byte[] header = new byte[HEADER_LENGTH];
        int length = 0;
        try (InputStream in = new FileInputStream(attachment.getFilePath())) {
            for (int n; length < HEADER_LENGTH && (n = in.read(header, length, HEADER_LENGTH - length)) > 0; ) {
                length += n;
            }
        } catch (IOException e) {
            return false;
        }
        for (String extension : extensions) {
            Signature[] signatures = SIGNATURES.get(StringUtil.toLowerCase(extension));
            if (signatures != null) {
                for (Signature signature : signatures) {
                    if (signature.matches(header, length)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
