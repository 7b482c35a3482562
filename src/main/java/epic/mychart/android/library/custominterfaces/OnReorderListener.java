package epic.mychart.android.library.custominterfaces;

/**
 * Hears the steps of dragging an item of a list to another place.
 */
public interface OnReorderListener {
    /**
     * @return whether the item at the position may be dragged
     */
    boolean onDragStart(int position);

    void onDragMove(int position);

    void onDragDrop(int from, int to);
}
