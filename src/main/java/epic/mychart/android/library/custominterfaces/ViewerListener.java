package epic.mychart.android.library.custominterfaces;

/**
 * Hears whether a file could be handed to a viewer (or to the user to save, when nothing on the
 * device shows it).
 */
public interface ViewerListener {
    void onViewerResult(boolean opened);
}
