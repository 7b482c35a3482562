package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MediaFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MessageFeedItem;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkItem;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A person's home page as the server sends it: the quick links, the menus and the feed.
 */
public class HomePageResponse {

    @SerializedName("QuickLinks")
    private List<QuickLinkItem> quickLinks;

    @SerializedName("MenuGroups")
    private List<HomePageComponentAPI.MenuGroup> menuGroups;

    /**
     * Kept as raw JSON so that each item can be read as the class its "Type" names, which one list
     * type can't do.
     */
    @SerializedName("FeedItems")
    private List<JsonObject> feedItems;

    public List<QuickLinkItem> getQuickLinks() {
        // A missing list reads as a new empty list each call; the empty list is not stored, so
        // additions to it are lost.
        return quickLinks == null ? new ArrayList<>() : quickLinks;
    }

    public List<HomePageComponentAPI.MenuGroup> getMenuGroups() {
        return menuGroups == null ? new ArrayList<>() : menuGroups;
    }

    /**
     * The feed's items, each read as the kind that its "Type" names. An item of a kind this app
     * does not know, or that can't be read as its kind, becomes an {@link ErrorFeedItem}.
     */
    public List<FeedItem> getFeedItems() {
        // Parses anew on every call and returns new objects, so state set on earlier items, such
        // as hidden, is not carried over.
        Gson gson = new Gson();
        List<FeedItem> items = new ArrayList<>();
        if (feedItems != null) {
            for (JsonObject json : feedItems) {
                try {
                    // A missing or JSON-null "Type" reads as a plain FeedItem.
                    items.add(gson.fromJson(json, typeOf(json.get("Type"))));
                } catch (JsonParseException e) {
                    // The failed item stays in its place as an error item, so the list keeps the
                    // server's order and count.
                    items.add(gson.fromJson(json, ErrorFeedItem.class));
                }
            }
        }
        return items;
    }

    private static Class<? extends FeedItem> typeOf(JsonElement type) {
        String name = type == null || type.isJsonNull() ? "Default" : type.getAsString();
        switch (name) {
            case "Default":
                return FeedItem.class;
            case "Message":
                return MessageFeedItem.class;
            case "Media":
                return MediaFeedItem.class;
            case "FastPass":
                return FastPassFeedItem.class;
            default:
                // An unknown type is not dropped: it is read as an error item.
                return ErrorFeedItem.class;
        }
    }
}
