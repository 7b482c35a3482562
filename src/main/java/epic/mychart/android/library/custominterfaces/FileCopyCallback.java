package epic.mychart.android.library.custominterfaces;

import java.io.IOException;

import epic.mychart.android.library.customobjects.PendingAttachment;

/**
 * Hears how copying a picked file into the app's storage went.
 */
public interface FileCopyCallback {
    /**
     * The copy is made; called on the copying thread, where more slow work on the file may follow.
     */
    void onCopied(PendingAttachment file);

    /**
     * The copy failed; called on the main thread, instead of {@link #onComplete}.
     */
    void onError(IOException e);

    /**
     * The copy and the work of {@link #onCopied} are done; called on the main thread.
     */
    void onComplete(PendingAttachment file);
}
