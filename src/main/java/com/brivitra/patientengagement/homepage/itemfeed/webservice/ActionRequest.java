package com.brivitra.patientengagement.homepage.itemfeed.webservice;

/**
 * The user's choice of an action on a feed item, as it is sent to the server, which does the
 * action and audits it.
 */
public class ActionRequest {
    /**
     * All fields are final, so the request handed to the listeners is the same one that was sent.
     */
    private final int topicId;
    private final String organizationId;
    private final String actionId;
    private final String itemId;
    private final String auditId;
    private final String auditExtras;

    /**
     * @param organizationId the other organization that the item comes from, or null for the
     *                       user's own
     */
    public ActionRequest(int topicId, String organizationId, String actionId, String itemId, String auditId, String auditExtras) {
        // Values are kept as given; null is accepted for any of the strings.
        this.topicId = topicId;
        this.organizationId = organizationId;
        this.actionId = actionId;
        this.itemId = itemId;
        this.auditId = auditId;
        this.auditExtras = auditExtras;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getActionId() {
        return actionId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getAuditId() {
        return auditId;
    }

    public String getAuditExtras() {
        return auditExtras;
    }
}
