package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;

/**
 * An item of a kind that this app does not know: its cell says that it can't be shown, and keeps
 * its actions (a dismiss still works).
 */
public class ErrorFeedItem extends FeedItem {

    /**
     * Keeps all of FeedItem's fields and actions; only the cell layout differs.
     */
    @Override
    public int getCellLayoutId() {
        return R.layout.wp_feed_error_cell;
    }
}
