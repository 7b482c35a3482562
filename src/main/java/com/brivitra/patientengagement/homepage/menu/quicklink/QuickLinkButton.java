/*
 * Draws one quick link tile. The constructor inflates the layout and keeps its views and the
 * content view's first background. bind stores the item, wires the click and fills the views. Each
 * bind path ends in bindContent, which sets the title, tinted icon, both count badges, background
 * and spoken description from the stored item, so bind has to run before anything is shown. The
 * count setters keep each stored number and its badge in step.
 */
package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.FeedCellCallbacks;
import com.brivitra.patientengagement.homepage.ImageSourceResolver;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.menu.CellEvent;

/**
 * A quick link of the home page: a tile with an icon, a title and badges with the item's counts.
 * A click passes a {@link ClickEvent} to the callbacks.
 */
public class QuickLinkButton extends FrameLayout {

    /**
     * A click on a quick link.
     */
    public static class ClickEvent implements CellEvent {
        private final QuickLinkItem quickLinkItem;

        ClickEvent(QuickLinkItem quickLinkItem) {
            this.quickLinkItem = quickLinkItem;
        }

        public QuickLinkItem getQuickLinkItem() {
            return quickLinkItem;
        }
    }

    private final View contentView;
    private final TextView titleTextView;
    private final ImageLoaderImageView iconImageView;
    private final TextView primaryCountView;
    private final TextView secondaryCountView;
    /**
     * Captured once in the constructor, before any binding runs, so every bind can put it back.
     */
    private final Drawable backgroundDrawable;
    private QuickLinkItem quickLinkItem;
    private int primaryCount;
    private int secondaryCount;

    public QuickLinkButton(Context context) {
        super(context);
        inflate(context, R.layout.wp_quicklink_button, this);
        contentView = findViewById(R.id.wp_quicklink_content);
        titleTextView = findViewById(R.id.wp_quicklink_title);
        iconImageView = findViewById(R.id.wp_quicklink_icon);
        primaryCountView = findViewById(R.id.wp_quicklink_primary_count);
        secondaryCountView = findViewById(R.id.wp_quicklink_secondary_count);
        backgroundDrawable = contentView.getBackground();
    }

    /**
     * Shows the item; the COVID quick access through {@link #bindCovidContent()}.
     *
     * @param owner the person whose home page the link is on
     */
    public void bind(final QuickLinkItem item, final IPEPerson owner, final FeedCellCallbacks callbacks) {
        quickLinkItem = item;
        // The listener captures this call's item and owner, and setting it replaces the listener
        // of an earlier bind, so a reused tile reports the item it shows now.
        contentView.setOnClickListener(v -> callbacks.onCellEvent(getContext(), owner, new ClickEvent(item)));
        if (item.isCovid()) {
            bindCovidContent();
        } else {
            bindContent();
        }
    }

    /**
     * Shows the COVID quick access; this button shows it as it does any link.
     */
    public void bindCovidContent() {
        bindContent();
    }

    private void bindContent() {
        // Reads the item that bind stored, so bind has to run first.
        final QuickLinkItem item = quickLinkItem;
        titleTextView.setText(item.getTitle());
        // The loaded drawable is tinted with the item's color before it is shown. Dark gray is
        // used when the color is missing or unreadable.
        iconImageView.setImageDataSource(ImageSourceResolver.getImageDataSource(getContext(), item.getIconKey()), null, null, null,
                drawable -> {
                    UiUtil.tintDrawable(drawable, item.iconTintColor());
                    return drawable;
                });
        // The secondary icon is hidden on every binding, so a reused tile shows none.
        findViewById(R.id.wp_quicklink_secondary_icon).setVisibility(GONE);
        setPrimaryCount(item.getPrimaryCount());
        setSecondaryCount(item.getSecondaryCount());
        contentView.setBackground(backgroundDrawable);
        // With a count above 0, the description names it through a plural string, for example the
        // title and 3 with the quantity form for 3. At 0 or below, only the title is read.
        contentView.setContentDescription(item.getPrimaryCount() > 0
                ? getResources().getQuantityString(R.plurals.wp_quicklink_description_with_count, item.getPrimaryCount(), item.getTitle(), item.getPrimaryCount())
                : item.getTitle());
    }

    public View getContentView() {
        return contentView;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public ImageLoaderImageView getIconImageView() {
        return iconImageView;
    }

    /**
     * The tile's own background, which each binding puts back.
     */
    public Drawable getBackgroundDrawable() {
        return backgroundDrawable;
    }

    public QuickLinkItem getQuickLinkItem() {
        return quickLinkItem;
    }

    public int getPrimaryCount() {
        return primaryCount;
    }

    /**
     * Shows the count in the badge; no badge for 0.
     */
    public void setPrimaryCount(int primaryCount) {
        this.primaryCount = primaryCount;
        showCount(primaryCountView, primaryCount);
    }

    public int getSecondaryCount() {
        return secondaryCount;
    }

    public void setSecondaryCount(int secondaryCount) {
        this.secondaryCount = secondaryCount;
        showCount(secondaryCountView, secondaryCount);
    }

    /**
     * The text is set even when the badge is hidden. A negative count is hidden just as 0 is,
     * since only a count above 0 makes the badge visible.
     */
    private static void showCount(TextView view, int count) {
        view.setText(String.valueOf(count));
        view.setVisibility(count > 0 ? VISIBLE : GONE);
    }
}
