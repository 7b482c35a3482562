package epic.mychart.android.library.messages;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps the end of a reply, where the message replied to is quoted, from being changed: edits that
 * reach into the last protectedLength characters are undone. Typing before them is free.
 */
public class OriginalMessageFilter implements InputFilter {
    private final int protectedLength;

    public OriginalMessageFilter(int protectedLength) {
        this.protectedLength = protectedLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // For example, with a dest length of 100 and 30 protected characters, the protected part
        // starts at 70. Inserting at 70 is allowed, but inserting at 71 is undone.
        int protectedStart = dest.length() - protectedLength;
        // An edit that ends past the start is undone, even if it begins before it.
        boolean touchesProtected = dstart == dend ? dstart > protectedStart : dend > protectedStart;
        if (touchesProtected) {
            // Returning the old text keeps it unchanged; null accepts the edit.
            return dest.subSequence(dstart, dend);
        }
        return null;
    }
}
