package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

/**
 * A quick link of the home page as the server sends it: a titled icon that opens a link of the
 * app, with counts of what waits there.
 */
public class QuickLinkItem {

    /**
     * Gson maps a Type name it does not know to null, so isCovid is then false.
     */
    public enum Type {
        @SerializedName("Link")
        LINK,
        /**
         * The quick access to the COVID-19 status.
         */
        @SerializedName("Covid")
        COVID
    }

    @SerializedName("Type")
    private Type type;

    @SerializedName("Title")
    private String title;

    @SerializedName("LaunchUri")
    private String launchUri;

    @SerializedName("IconKey")
    private String iconKey;

    @SerializedName("IconColor")
    private String iconColor;

    @SerializedName("PrimaryCount")
    private int primaryCount;

    @SerializedName("SecondaryCount")
    private int secondaryCount;

    public boolean isCovid() {
        return type == Type.COVID;
    }

    public String getTitle() {
        return title;
    }

    public String getLaunchUri() {
        return launchUri;
    }

    public String getIconKey() {
        return iconKey;
    }

    /**
     * What needs the user's attention there, shown as a badge.
     */
    public int getPrimaryCount() {
        return primaryCount;
    }

    /**
     * What is new there but needs nothing, shown as a quieter badge.
     */
    public int getSecondaryCount() {
        return secondaryCount;
    }

    /**
     * The color that the icon is tinted with: the item's own, or dark gray when it has none that
     * can be read.
     */
    public int iconTintColor() {
        // Color.parseColor throws IllegalArgumentException for an unknown name or bad digits, and
        // a string that is too short can throw StringIndexOutOfBoundsException instead. Both fall
        // back to dark gray.
        try {
            return iconColor == null ? Color.DKGRAY : Color.parseColor(iconColor);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return Color.DKGRAY;
        }
    }
}
