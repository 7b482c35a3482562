/*
 * Holds one feed item as Gson fills it from the server's JSON: its texts, topic, source
 * organization, audit values and a list of actions. The action button control reads the first
 * three actions through the primary, secondary and tertiary getters. All three go through one
 * bounds-checked lookup. The cell layout id picks the row view, and the media and message
 * subclasses override it to get their own layouts.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A feed item as the server sends it: its texts and up to three actions.
 */
public class FeedItem extends AbstractFeedItem implements FeedActionButtonsControl.ActionProvider {

    /**
     * The other organization that an item comes from, when it is not the user's own.
     */
    public static class CareEverywhereInformation {
        @SerializedName("OrganizationId")
        public String _organizationId;

        @SerializedName("OrganizationName")
        private String organizationName;

        public String getOrganizationName() {
            return organizationName;
        }
    }

    @SerializedName("Identifier")
    private String identifier;

    @SerializedName("TopicId")
    private int topicId;

    @SerializedName("DisplayText")
    private String displayText;

    @SerializedName("Subtext")
    private String subtext;

    @SerializedName("CareEverywhereInformation")
    private CareEverywhereInformation careEverywhereInformation;

    @SerializedName("Actions")
    private List<Action> actions;

    @SerializedName("ActionAuditId")
    private String actionAuditId;

    @SerializedName("ActionAuditExtras")
    private String actionAuditExtras;

    public String getIdentifier() {
        return identifier;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getSubtext() {
        return subtext;
    }

    /**
     * Null for an item of the user's own organization.
     */
    public CareEverywhereInformation getCareEverywhereInformation() {
        return careEverywhereInformation;
    }

    public String getActionAuditId() {
        return actionAuditId;
    }

    public String getActionAuditExtras() {
        return actionAuditExtras;
    }

    /**
     * Package-private, so only code in this package reads or replaces the whole list. The public
     * action getters expose no more than its first three entries.
     */
    List<Action> getActions() {
        return actions;
    }

    void setActions(List<Action> actions) {
        this.actions = actions;
    }

    @Override
    public Action getPrimaryAction() {
        return actionAt(0);
    }

    @Override
    public Action getSecondaryAction() {
        return actionAt(1);
    }

    @Override
    public Action getTertiaryAction() {
        return actionAt(2);
    }

    /**
     * Returns null rather than throwing when the list is missing or too short. With two actions,
     * index 2 gives null, so the tertiary getter has nothing to hand out.
     */
    private Action actionAt(int index) {
        return actions != null && actions.size() > index ? actions.get(index) : null;
    }

    /**
     * The media and message subclasses override this to pick their own cell layouts.
     */
    @Override
    public int getCellLayoutId() {
        return R.layout.wp_feed_cell;
    }
}
