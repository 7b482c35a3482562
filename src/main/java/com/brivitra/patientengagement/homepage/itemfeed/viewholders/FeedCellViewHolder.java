package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.FeedCellCallbacks;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;

/**
 * Holds a feed cell in the feed's list, and gives the cell what the feed knows: whose feed it is
 * and who handles what the cell passes up.
 */
public class FeedCellViewHolder extends RecyclerView.ViewHolder {

    /**
     * Posts an action's launch URI in the background.
     */
    public interface InvisiblePostHandler {
        void handleInvisiblePost(Action action, String launchUri);
    }

    private final FeedAdapter adapter;

    FeedCellViewHolder(AbstractFeedCell cell, FeedAdapter adapter) {
        super(cell);
        this.adapter = adapter;
        // Links the cell back to its holder so the cell can reach the owner and handlers.
        cell.setContainerViewHolder(this);
    }

    AbstractFeedCell getCell() {
        return (AbstractFeedCell) itemView;
    }

    /**
     * The person whose feed it is.
     */
    public IPEPerson getOwner() {
        // Read through the adapter at call time, so it follows the owner of the latest setItems
        // call.
        return adapter.getOwner();
    }

    public InvisiblePostHandler getInvisiblePostHandler() {
        return adapter.getInvisiblePostHandler();
    }

    public FeedCellCallbacks getFeedCellCallbacks() {
        return adapter.getFeedCellCallbacks();
    }

    /**
     * Shows an offer again once the answer to it is known.
     */
    public FastPassFeedItem.OfferResponseListener getOfferResponseListener() {
        // Refreshes the item's row only if the item is still in the adapter's list.
        return adapter::onOfferResponse;
    }
}
