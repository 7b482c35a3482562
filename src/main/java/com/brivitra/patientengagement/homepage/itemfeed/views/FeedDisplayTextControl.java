/*
 * Stacks three text views vertically (a header, a semi-bold line and the details) and fills them
 * from a feed item or from given strings. setDisplayText resets the whole control: it fills the
 * header and details, hides the semi-bold line and returns the header to its neutral color. So
 * setSemiBoldText and setStyle only take effect when called after it. A line with no text is set
 * to GONE, so it takes no space.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;

/**
 * A feed item's texts: a header, an optional semi-bold line and the details below them.
 */
public class FeedDisplayTextControl extends LinearLayout {

    /**
     * How the header looks: as good news, plain, or as a warning.
     */
    public enum HeaderStyle {
        SUCCESS,
        NEUTRAL,
        WARNING
    }

    private final TextView displayStringTextView;
    private final TextView semiBoldTextView;
    private final TextView subtextTextView;
    /**
     * The header's default colors, captured before any style is applied, so NEUTRAL can restore
     * them after a success or warning color has replaced them.
     */
    private final ColorStateList neutralColors;

    public FeedDisplayTextControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Children are added in this order, so they stack from top to bottom as the bold header,
        // the semi-bold line and the details, each a smaller size than the one above.
        displayStringTextView = addText(context, 16);
        displayStringTextView.setTypeface(Typeface.DEFAULT_BOLD);
        semiBoldTextView = addText(context, 15);
        semiBoldTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        subtextTextView = addText(context, 14);
        neutralColors = displayStringTextView.getTextColors();
    }

    public void setFeedItem(FeedItem item) {
        setDisplayText(item.getDisplayText(), item.getSubtext());
    }

    /**
     * Shows the header and the details, without a semi-bold line, in the neutral style.
     */
    public void setDisplayText(String header, String details) {
        displayStringTextView.setText(header);
        show(subtextTextView, details);
        show(semiBoldTextView, null);
        setStyle(HeaderStyle.NEUTRAL);
    }

    /**
     * Shows the text in semi-bold between the header and the details; hidden when empty.
     */
    public void setSemiBoldText(String text) {
        show(semiBoldTextView, text);
    }

    /**
     * Only the header's color changes; the semi-bold line and the details keep theirs. NEUTRAL and
     * any value not listed both fall back to the captured default colors.
     */
    public void setStyle(HeaderStyle style) {
        switch (style) {
            case SUCCESS:
                displayStringTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.wp_feed_header_success));
                break;
            case WARNING:
                displayStringTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.wp_feed_header_warning));
                break;
            case NEUTRAL:
            default:
                displayStringTextView.setTextColor(neutralColors);
                break;
        }
    }

    public TextView getDisplayStringTextView() {
        return displayStringTextView;
    }

    public TextView getSubtextTextView() {
        return subtextTextView;
    }

    /**
     * Null and empty text both hide the view entirely with GONE; any other text makes it visible
     * again.
     */
    private static void show(TextView view, String text) {
        view.setText(text);
        view.setVisibility(StringUtils.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private TextView addText(Context context, int sizeSp) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }
}
