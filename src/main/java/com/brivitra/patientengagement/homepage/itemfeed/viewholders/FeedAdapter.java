/*
 * Adapts one owner's feed items to a RecyclerView. Each position's view type is its item's cell
 * layout id, so onCreateViewHolder inflates that layout directly. Holders reach the owner, the
 * callbacks and the invisible post handler through this adapter, and setItems replaces the whole
 * list at once.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.FeedCellCallbacks;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed's items for the list, each in the cell that its layout holds.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedCellViewHolder> {
    private final FeedCellCallbacks feedCellCallbacks;
    private final FeedCellViewHolder.InvisiblePostHandler invisiblePostHandler;
    private final List<FeedItem> items = new ArrayList<>();
    private IPEPerson owner;

    public FeedAdapter(FeedCellCallbacks feedCellCallbacks, FeedCellViewHolder.InvisiblePostHandler invisiblePostHandler) {
        this.feedCellCallbacks = feedCellCallbacks;
        this.invisiblePostHandler = invisiblePostHandler;
    }

    /**
     * Shows the owner's items in place of those shown before.
     */
    public void setItems(IPEPerson owner, List<? extends FeedItem> items) {
        this.owner = owner;
        this.items.clear();
        // Copies the elements, so later changes to the caller's list do not change what the
        // adapter shows.
        this.items.addAll(items);
        // A full refresh, because the new list may share nothing with the old one.
        notifyDataSetChanged();
    }

    IPEPerson getOwner() {
        return owner;
    }

    FeedCellCallbacks getFeedCellCallbacks() {
        return feedCellCallbacks;
    }

    FeedCellViewHolder.InvisiblePostHandler getInvisiblePostHandler() {
        return invisiblePostHandler;
    }

    void onOfferResponse(FastPassFeedItem item) {
        // indexOf relies on the item's equals. An item no longer in the list, for example one
        // replaced by a reload, is ignored.
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Items with the same layout share recycled holders, since the layout resource id serves
        // as the view type.
        return items.get(position).getCellLayoutId();
    }

    @Override
    public FeedCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root must be an AbstractFeedCell, or this cast throws ClassCastException.
        AbstractFeedCell cell = (AbstractFeedCell) LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new FeedCellViewHolder(cell, this);
    }

    @Override
    public void onBindViewHolder(FeedCellViewHolder holder, int position) {
        // The cell's bind clears what the previous item left before showing this one.
        holder.getCell().bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
