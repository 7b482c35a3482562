package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.menu.CellEvent;

/**
 * Handles what the home page's cells pass up: their events, and requests for the host such as
 * opening a link.
 */
public interface FeedCellCallbacks {

    /**
     * @param owner the person whose home page the cell is on
     */
    void onCellEvent(Context context, IPEPerson owner, CellEvent event);

    /**
     * @param eventName what is asked, for example {@link
     *                  com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl#EVENT_OPEN_LINK}
     * @param eventData what it is asked for, for example the link
     */
    void forwardToParent(Context context, IPEPerson owner, String eventName, String eventData);
}
