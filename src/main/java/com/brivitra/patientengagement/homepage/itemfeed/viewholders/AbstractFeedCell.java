package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;

/**
 * A cell of the home feed, the root of its layout. It finds its views once inflated, and is bound
 * to one item after another as the feed scrolls.
 */
public abstract class AbstractFeedCell extends LinearLayout implements FeedActionButtonsControl.ActionListener {

    private FeedCellViewHolder containerViewHolder;

    public AbstractFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once after inflation. Since the holder is created from the inflated layout, the
        // views are found before any bind.
        findViews();
    }

    /**
     * Looks up the layout's views that the cell binds.
     */
    public abstract void findViews();

    /**
     * Shows the item. Cells are reused, so this first clears what the previous item left.
     */
    public void bind(AbstractFeedItem item) {
        // Resets what a previous item may have set for accessibility. Subclasses should call this
        // first, or it would clear their own settings.
        setContentDescription(null);
        setFocusable(false);
    }

    /**
     * The holder of the cell in the feed, which knows the feed's owner and handlers.
     */
    public FeedCellViewHolder getContainerViewHolder() {
        return containerViewHolder;
    }

    /**
     * Set by the FeedCellViewHolder constructor; null until the cell is held.
     */
    void setContainerViewHolder(FeedCellViewHolder containerViewHolder) {
        this.containerViewHolder = containerViewHolder;
    }
}
