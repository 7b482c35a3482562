package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;

import epic.mychart.android.library.R;

/**
 * The look of a Now item in a feed, after the Now context that the predefined theme names; an
 * unknown name gets the neutral look of no context.
 */
public class ItemFeedThemeImpl implements IMyChartNowComponentAPI.IMyChartNowItemFeedTheme {
    /**
     * Horizontal padding of the item, in dp.
     */
    private static final int PADDING = 16;

    private final NowContextID contextId;

    public ItemFeedThemeImpl(String predefinedTheme) {
        NowContextID found = NowContextID.getValueFromString(predefinedTheme);
        // A null or unknown name gets None, so contextId is never null.
        contextId = found == null ? NowContextID.None : found;
    }

    @Override
    public int getTitleColor() {
        return contextId.getAccentColor();
    }

    @Override
    public int getIcon(Context context) {
        return contextId.getIcon();
    }

    @Override
    public Drawable getIconDrawable(Context context) {
        // 0 stands for no icon, so it gives null rather than looking up resource 0.
        return contextId.getIcon() == 0 ? null : ContextCompat.getDrawable(context, contextId.getIcon());
    }

    @Override
    public int getTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.wp_now_feed_text);
    }

    /**
     * The accent color, faint.
     */
    @Override
    public int getBackgroundColor() {
        // Keeps the accent's RGB and replaces its alpha with 0x1F, which is 31 of 255, about 12%.
        // For example, 0xFF2A7AB0 becomes 0x1F2A7AB0.
        return (contextId.getAccentColor() & 0x00FFFFFF) | 0x1F000000;
    }

    @Override
    public int getAccentColor() {
        return contextId.getAccentColor();
    }

    @Override
    public int getPaddingStart() {
        return PADDING;
    }

    @Override
    public int getPaddingEnd() {
        return PADDING;
    }
}
