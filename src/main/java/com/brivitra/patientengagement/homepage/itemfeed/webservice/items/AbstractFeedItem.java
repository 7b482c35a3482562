package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

/**
 * An entry of the home feed.
 */
public abstract class AbstractFeedItem {

    /**
     * The layout of the cell that shows this kind of item; its root is the cell.
     */
    public abstract int getCellLayoutId();
}
