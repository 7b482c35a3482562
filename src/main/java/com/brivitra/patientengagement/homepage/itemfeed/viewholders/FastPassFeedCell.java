/*
 * Shows a fast-pass offer as two sections, the new offer and the current appointment, each with a
 * header, visit details and buttons, on top of the base cell's display text. findViews must run
 * before bind, because bind writes into the views it finds. bind cancels any running collapse,
 * restores the layout height, fills both sections, picks the header style from the post response
 * status and wires the buttons. Clicks return through onCellEvent: a hard post shows a loading
 * overlay while the offer response is sent; a soft post sends it, marks the item hidden and
 * collapses the cell; an invisible post goes to the base cell.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedDisplayTextControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedVisitDetailsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.menu.CellEvent;

/**
 * A {@link AbstractFeedCell} implementation that represents a {@link FastPassFeedItem}
 */
public class FastPassFeedCell extends FeedCell {

    /**
     * New-offer group; findViews looks up the same child ids under each container, so these and
     * the current group are separate views.
     */
    private TextView newOfferHeader;
    private FeedActionButtonsControl newOfferButtons;
    private FeedVisitDetailsControl newOfferVisitDetails;
    /**
     * Current-appointment group, filled only when the item has an existing appointment or existing
     * header text.
     */
    private TextView currentHeader;
    private FeedActionButtonsControl currentButtons;
    private FeedVisitDetailsControl currentVisitDetails;
    /**
     * Overlay shown during a hard post and on any bind while the item reports a post request in
     * flight.
     */
    private View loadingContainer;
    private View divider;
    /**
     * Kept so that a later bind can cancel a collapse still running when the cell is reused.
     */
    private ValueAnimator animator;
    /**
     * Set by bind and read by onCellEvent, so a click acts on the item bound last.
     */
    private FastPassFeedItem feedItem;

    public FastPassFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastPassFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * An offer that is not active, or active with no existing appointment, shows all of the item's
     * actions in the new-offer group and hides the current group. Otherwise the actions are split:
     * the new-offer group gets only the primary action and the current group only the secondary.
     */
    private void bindActionButtons(final FastPassFeedItem item) {
        // Reduces to "not active, or no existing appointment"; for example, an active offer with
        // an existing appointment takes the else branch.
        if (item.getOfferStatus() != FastPassFeedItem.OfferStatus.ACTIVE || (item.getOfferStatus() == FastPassFeedItem.OfferStatus.ACTIVE && item.getExistingAppointment() == null)) {
            // The item is its own action provider; the organization id comes from its
            // care-everywhere information, or is null when there is none.
            newOfferButtons.bindActions(item, item.getCareEverywhereInformation() != null ? item.getCareEverywhereInformation()._organizationId : null, getContainerViewHolder().getOwner(), this, item, false);
            currentButtons.setVisibility(View.GONE);
        } else {
            // Provider exposing only the primary action, so the new-offer group shows a single
            // button.
            newOfferButtons.bindActions(new FeedActionButtonsControl.ActionProvider() {
                @Override
                public Action getPrimaryAction() {
                    return item.getPrimaryAction();
                }

                @Override
                public Action getSecondaryAction() {
                    return null;
                }

                @Override
                public Action getTertiaryAction() {
                    return null;
                }
            }, item.getCareEverywhereInformation() != null ? item.getCareEverywhereInformation()._organizationId : null, getContainerViewHolder().getOwner(), this, item, false);
            // Provider exposing only the secondary action, used for the current appointment.
            currentButtons.bindActions(new FeedActionButtonsControl.ActionProvider() {
                @Override
                public Action getSecondaryAction() {
                    return item.getSecondaryAction();
                }

                @Override
                public Action getPrimaryAction() {
                    return null;
                }

                @Override
                public Action getTertiaryAction() {
                    return null;
                }
            }, item.getCareEverywhereInformation() != null ? item.getCareEverywhereInformation()._organizationId : null, getContainerViewHolder().getOwner(), this, item, false);
            // Set after bindActions so that the lone button in the current section takes the
            // tertiary style.
            currentButtons.getSecondaryButton().setStyle(ActionButton.ButtonStyle.TERTIARY);
            currentButtons.setVisibility(View.VISIBLE);
        }
    }

    private void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Public, unlike showLoading; bind calls it when no post request is in flight.
     */
    public void hideLoading() {
        loadingContainer.setVisibility(View.GONE);
    }

    /**
     * Animates the layout height from its present value down to 0 over 300 ms while the cell is
     * invisible, then sets it GONE. The height stays at 0 afterwards until bind restores
     * WRAP_CONTENT.
     */
    private void animateCollapse() {

        // Set visible to false, the view is still occupying space
        setVisibility(View.INVISIBLE);

        // Shrink the view down, it will collapse once the height is 0
        animator = ValueAnimator.ofInt(getHeight(), 0);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Each frame writes the animated value into the layout height; setting the params
                // again makes the view lay out at that height, for example 120, 119 … 0 pixels.
                int val = (Integer) animator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = val;
                setLayoutParams(layoutParams);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // GONE takes the cell out of layout once it has shrunk; bind sets the visibility
                // again when the cell is reused.
                setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animator.setDuration(300);

        animator.start();
    }

    /**
     * This override ignores events that are not action clicks.
     */
    @Override
    public void onCellEvent(Context context, IPEPerson owner, CellEvent event) {
        if (event instanceof FeedActionButtonsControl.ActionClickEvent) {
            FeedActionButtonsControl.ActionClickEvent ev = (FeedActionButtonsControl.ActionClickEvent) event;

            switch (ev.getUriType()) {
                case HARD_POST:
                    // The overlay goes up before the request is sent; bind shows it again while
                    // the item reports a post in flight.
                    showLoading();
                    feedItem.respondToOffer(context, owner, ev.getLaunchUri(), getContainerViewHolder().getOfferResponseListener());
                    break;
                case SOFT_POST:
                    // Hide the item locally and collapse the cell
                    feedItem.respondToOffer(context, owner, ev.getLaunchUri(), getContainerViewHolder().getOfferResponseListener());
                    feedItem.setHidden(true);
                    animateCollapse();
                    break;
                case INVISIBLE_POST:
                    // Handled by the base cell
                    super.onCellEvent(context, owner, event);
                    break;
            }
        }
    }

    /**
     * The base bind runs first and fills the display text, content description and default
     * buttons, which the lines below then override.
     */
    @Override
    public void bind(AbstractFeedItem item) {
        super.bind(item);

        if (item instanceof FastPassFeedItem) {
            feedItem = (FastPassFeedItem) item;

            if (animator != null && animator.isRunning()) {
                // On Android, cancelling an animator also calls onAnimationEnd, which sets the
                // cell GONE, so visibility is set again below, after the cancel.
                animator.cancel();
            }
            animator = null;

            // Reset the cell after a cancelled animation operation
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            // A cancelled or finished collapse leaves the height at 0 or partway, so the cell is
            // returned to its natural height.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(layoutParams);

            if (feedItem.isHidden()) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
            }

            newOfferHeader.setText(feedItem.getNewHeaderDisplayText());
            newOfferHeader.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // The current header appears only when the existing-header text is non-null and
            // non-empty.
            if (!StringUtils.isNullOrEmpty(feedItem.getExistingHeaderDisplayText())) {
                currentHeader.setVisibility(VISIBLE);
                currentHeader.setText(feedItem.getExistingHeaderDisplayText());
                currentHeader.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            } else {
                currentHeader.setVisibility(GONE);
            }
            displayText.setDisplayText(feedItem.getHeaderDisplayText(), feedItem.getDetailsDisplayText());

            switch (feedItem.getPostResponseStatus()) {
                case SUCCESS:
                    displayText.setStyle(FeedDisplayTextControl.HeaderStyle.SUCCESS);
                    break;
                // A failed post on an offer that is still active shows neutral; a failure on any
                // other offer status shows a warning.
                case FAILURE:
                    if (((FastPassFeedItem) item).getOfferStatus() == FastPassFeedItem.OfferStatus.ACTIVE) {
                        displayText.setStyle(FeedDisplayTextControl.HeaderStyle.NEUTRAL);
                    } else {
                        displayText.setStyle(FeedDisplayTextControl.HeaderStyle.WARNING);
                    }
                    break;
                default:
                    displayText.setStyle(FeedDisplayTextControl.HeaderStyle.NEUTRAL);
                    break;
            }

            if (feedItem.getOfferedAppointment() != null) {
                newOfferVisitDetails.setVisibility(VISIBLE);
                newOfferVisitDetails.setAppointment(feedItem.getOfferedAppointment());
                // The offered slot uses the branded positive-button colour and the existing slot
                // the tint colour, so the two can be told apart.
                int color = ContextProvider.getInstance().getSession().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR);
                newOfferVisitDetails.setVerticalDateStackTextColor(color);
                newOfferVisitDetails.setTimeTextColor(color);
                // Applied after setAppointment; applies when the item asks for the year to be
                // shown.
                if (feedItem.shouldForceYear()) {
                    newOfferVisitDetails.displayWithYear(feedItem.getOfferedAppointment());
                }
            } else {
                newOfferVisitDetails.setVisibility(GONE);
            }
            if (feedItem.getExistingAppointment() != null) {
                currentVisitDetails.setVisibility(VISIBLE);
                currentVisitDetails.setAppointment(feedItem.getExistingAppointment());
                int color = ContextProvider.getInstance().getSession().getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
                currentVisitDetails.setVerticalDateStackTextColor(color);
                currentVisitDetails.setTimeTextColor(color);
                if (feedItem.shouldForceYear()) {
                    currentVisitDetails.displayWithYear(feedItem.getExistingAppointment());
                }
            } else {
                currentVisitDetails.setVisibility(GONE);
            }

            // Set up the accessibility text for this fast pass cell
            divider.setVisibility(feedItem.getOfferedAppointment() == null || feedItem.getExistingAppointment() == null ? GONE : VISIBLE);
            // Replaces the description set by the base bind with the header, subtext and the
            // accessible text of both appointments, joined by newlines.
            setContentDescription(displayText.getDisplayStringTextView().getText() + "\n" + displayText.getSubtextTextView().getText() + "\n" + feedItem.getNewAccessibleText() + "\n" + feedItem.getExistingAccessibleText());

            bindActionButtons(feedItem);

            // Show the loading overlay while a response is being posted
            if (feedItem.isPostRequestInFlight()) {
                showLoading();
            } else {
                hideLoading();
            }
        }
    }

    @Override
    public void findViews() {
        // super.findViews supplies displayText and actionButtons, which bind also uses.
        super.findViews();

        LinearLayout newOfferContainer = (LinearLayout) findViewById(R.id.wp_new_offer_container);
        newOfferHeader = (TextView) newOfferContainer.findViewById(R.id.wp_new_offer_header);
        newOfferButtons = (FeedActionButtonsControl) newOfferContainer.findViewById(R.id.wp_feed_buttons_control);
        newOfferVisitDetails = (FeedVisitDetailsControl) newOfferContainer.findViewById(R.id.wp_hmp_visit_display);

        LinearLayout currentContainer = (LinearLayout) findViewById(R.id.wp_current_container);
        currentHeader = (TextView) currentContainer.findViewById(R.id.wp_current_header);
        currentButtons = (FeedActionButtonsControl) currentContainer.findViewById(R.id.wp_feed_buttons_control);
        currentVisitDetails = (FeedVisitDetailsControl) currentContainer.findViewById(R.id.wp_hmp_visit_display);

        loadingContainer = findViewById(R.id.wp_loading_container);

        divider = findViewById(R.id.wp_fast_pass_divider);
    }
}
