package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.google.gson.annotations.SerializedName;

/**
 * Something the user can do with a feed item, shown as one of its buttons.
 */
public class Action {

    /**
     * What a click on the action does with its launch URI, besides sending the action to the
     * server.
     */
    public enum ActionUriType {
        /**
         * Nothing: the server does the whole action, for example dismissing the item.
         */
        @SerializedName("None")
        NONE,
        /**
         * Opens the launch URI as a link of the app.
         */
        @SerializedName("Link")
        LINK,
        /**
         * Posts to the launch URI in the background.
         */
        @SerializedName("InvisiblePost")
        INVISIBLE_POST,
        /**
         * Posts to the launch URI while the cell shows that it waits, then shows the answer.
         */
        @SerializedName("HardPost")
        HARD_POST,
        /**
         * Posts to the launch URI and hides the item without waiting for the answer.
         */
        @SerializedName("SoftPost")
        SOFT_POST
    }

    @SerializedName("Id")
    private String id;

    @SerializedName("Label")
    private String label;

    @SerializedName("LaunchUri")
    private String launchUri;

    /**
     * Gson reads a name not listed in ActionUriType as null, which getUriType turns into NONE.
     */
    @SerializedName("UriType")
    private ActionUriType uriType;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getLaunchUri() {
        return launchUri;
    }

    public ActionUriType getUriType() {
        // Missing or unknown types act as NONE, so a click only sends the action to the server.
        return uriType == null ? ActionUriType.NONE : uriType;
    }
}
