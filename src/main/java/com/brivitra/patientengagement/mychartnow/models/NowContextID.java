package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;

import epic.mychart.android.library.R;

/**
 * Where the patient is receiving care now, as the patient's Now context id names it.
 */
public enum NowContextID {
    /**
     * None has no icon, error or title resource (all 0), so callers must check for 0 before using
     * them; only its accent color is real.
     */
    None("", 0, 0, 0, 0xFF607D8B),
    Bedside("BEDSIDE", R.drawable.wp_now_context_bedside, R.string.wp_now_bedside_error, R.string.wp_now_bedside_activities, 0xFF2E7D32),
    Emergency("ED", R.drawable.wp_now_context_emergency, R.string.wp_now_emergency_error, R.string.wp_now_emergency_activities, 0xFFC62828);

    private final String value;
    private final int icon;
    private final int genericErrorMessage;
    private final int otherActivityListTitle;
    private final int accentColor;

    NowContextID(String value, int icon, int genericErrorMessage, int otherActivityListTitle, int accentColor) {
        this.value = value;
        this.icon = icon;
        this.genericErrorMessage = genericErrorMessage;
        this.otherActivityListTitle = otherActivityListTitle;
        this.accentColor = accentColor;
    }

    public static String getStringFromValue(NowContextID contextId) {
        return contextId.value;
    }

    /**
     * The context of the id, in any case; null for an unknown id.
     */
    public static NowContextID getValueFromString(String value) {
        // Matching ignores case, so "ed" and "ED" both give Emergency; a null id matches nothing,
        // since equalsIgnoreCase(null) is false, and gives null.
        for (NowContextID contextId : values()) {
            if (contextId.value.equalsIgnoreCase(value)) {
                return contextId;
            }
        }
        return null;
    }

    /**
     * The drawable resource of the context's icon, 0 for none.
     */
    public int getIcon() {
        return icon;
    }

    /**
     * The string resource telling that the context's information could not be loaded, 0 for none.
     */
    public int getGenericErrorMessage() {
        return genericErrorMessage;
    }

    /**
     * The title of the list of the context's activities, or null for none.
     */
    public CharSequence getOtherActivityListTitle(Context context) {
        // Only None has 0 here, so only None gives null.
        return otherActivityListTitle == 0 ? null : context.getText(otherActivityListTitle);
    }

    public int getAccentColor() {
        return accentColor;
    }
}
