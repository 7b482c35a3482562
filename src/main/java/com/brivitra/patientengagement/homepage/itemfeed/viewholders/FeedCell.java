/*
 * The default feed cell binds a FeedItem's display text, accessibility description and action
 * buttons, and acts as the buttons' callback target. findViews must fill actionButtons and
 * displayText before bind runs. A selected action becomes an ActionRequest, run through the
 * runnable from FeedRequestFactory. Invisible-post clicks go to the container's invisible-post
 * handler, clicks of other types are not acted on here, and any event that is not a click is
 * forwarded to the container's FeedCellCallbacks.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.FeedCellCallbacks;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedDisplayTextControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.ActionRequest;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedRequestFactory;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.menu.CellEvent;

/**
 * The default UI for a feed cell, consisting of a display text control and a set of
 *  action buttons.
 */
public class FeedCell extends AbstractFeedCell implements FeedCellCallbacks {

    /**
     * Protected so that subclasses can reuse them; the fast-pass and message cells write to
     * displayText directly.
     */
    protected FeedActionButtonsControl actionButtons;
    protected FeedDisplayTextControl displayText;

    public FeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sends the action request for the item; the request runs in the background. The request is
     * made as the first session user, or in that user's patient context when the owner is a
     * patient. The care-everywhere organization id is null for local items.
     */
    private void triggerAction(FeedItem feedItem, Action action)
    {
        IPEPerson owner = getContainerViewHolder().getOwner();

        int topicId = feedItem.getTopicId();
        String organizationId;
        if (feedItem.getCareEverywhereInformation() != null) {
            organizationId = feedItem.getCareEverywhereInformation()._organizationId;
        } else {
            organizationId = null;
        }

        // Uses the first user in the session's user list, so the session must hold at least one
        // user.
        UserContext userContext = ContextProvider.getInstance().getUserContext(ContextProvider.getInstance().getSession().getOrganization(),
                ContextProvider.getInstance().getSession().getUsers().get(0));
        if (owner instanceof IPEPatient) {
            // The patient context reuses the organization and user of the user context built just
            // above.
            userContext = ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(), (IPEPatient)owner);
        }

        // The request carries the topic, organization id, action id, item identifier, audit id and
        // audit extras.
        ActionRequest request = new ActionRequest(topicId, organizationId, action.getId(), feedItem.getIdentifier(), feedItem.getActionAuditId(), feedItem.getActionAuditExtras());
        Runnable runnable = FeedRequestFactory.getInstance().buildActionRunnable(userContext, request);
        // The runnable is called directly with run(), not handed to an executor here.
        runnable.run();
    }

    @Override
    public void onCellEvent(Context context, IPEPerson owner, CellEvent event) {
        if (event instanceof FeedActionButtonsControl.ActionClickEvent) {
            FeedActionButtonsControl.ActionClickEvent ace = (FeedActionButtonsControl.ActionClickEvent) event;
            // Only invisible posts are handled at this level, and only when a container and an
            // invisible-post handler exist; click types that subclasses handle end here.
            if (ace.getUriType() == Action.ActionUriType.INVISIBLE_POST
                    && getContainerViewHolder() != null
                    && getContainerViewHolder().getInvisiblePostHandler() != null) {
                getContainerViewHolder().getInvisiblePostHandler().handleInvisiblePost(ace.getAction(), ace.getLaunchUri());
            }
        } else {
            // Events that are not action clicks are passed up unchanged to the container's
            // callbacks.
            getContainerViewHolder().getFeedCellCallbacks().onCellEvent(context, owner, event);
        }
    }

    @Override
    public void bind(AbstractFeedItem item) {
        super.bind(item);
        if (item instanceof FeedItem) {
            FeedItem feedItem = (FeedItem) item;
            // Error items keep their display text control unbound.
            if (!(item instanceof ErrorFeedItem)) {
                displayText.setFeedItem(feedItem);
            }
            if (feedItem.getCareEverywhereInformation() != null) {
                // With care-everywhere information, the description adds the organization name
                // through a string resource template.
                setContentDescription(getResources().getString(R.string.wp_feed_organization_name_hint,feedItem.getDisplayText(),feedItem.getCareEverywhereInformation().getOrganizationName()));
            } else {
                setContentDescription(feedItem.getDisplayText());
            }
            setFocusable(true);
            // This cell is passed as the callback, so onActionSelected receives the selections.
            actionButtons.bindActions(feedItem, feedItem.getCareEverywhereInformation() != null ? feedItem.getCareEverywhereInformation()._organizationId : null, getContainerViewHolder().getOwner(), this, feedItem, false);
        }
    }

    @Override
    public void findViews() {
        actionButtons = (FeedActionButtonsControl) findViewById(R.id.wp_feed_buttons_control);
        displayText = (FeedDisplayTextControl) findViewById(R.id.wp_feed_display_text_control);
    }

    @Override
    public void onActionSelected(FeedActionButtonsControl.ActionProvider actionProvider, Action action) {
        // Providers other than FeedItem are ignored.
        if (actionProvider instanceof FeedItem) {
            triggerAction((FeedItem)actionProvider, action);
        }
    }

    @Override
    public void forwardToParent(Context context,
                                IPEPerson owner,
                                String eventName,
                                String eventData) {
        getContainerViewHolder().getFeedCellCallbacks().forwardToParent(context, owner, eventName, eventData);
    }
}
