package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.homepage.FeedCellCallbacks;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.menu.CellEvent;

/**
 * The buttons of a feed item's actions: primary, secondary and tertiary. A click tells the
 * listener which action was chosen, then hands the action's launch URI on as its type says: a
 * link goes to the parent, a post becomes an {@link ActionClickEvent}.
 */
public class FeedActionButtonsControl extends LinearLayout {

    /**
     * The {@link FeedCellCallbacks#forwardToParent} event that asks to open a link of the app.
     */
    public static final String EVENT_OPEN_LINK = "OpenLink";

    /**
     * Gives the actions to show; any of them may be null.
     */
    public interface ActionProvider {
        Action getPrimaryAction();

        Action getSecondaryAction();

        Action getTertiaryAction();
    }

    /**
     * Hears of the actions that the user chooses.
     */
    public interface ActionListener extends FeedCellCallbacks {
        void onActionSelected(ActionProvider actionProvider, Action action);
    }

    /**
     * A click on an action that posts to its launch URI.
     */
    public static class ActionClickEvent implements CellEvent {
        private final Action action;

        ActionClickEvent(Action action) {
            this.action = action;
        }

        public Action getAction() {
            return action;
        }

        public Action.ActionUriType getUriType() {
            return action.getUriType();
        }

        public String getLaunchUri() {
            return action.getLaunchUri();
        }
    }

    private final ActionButton primaryButton;
    private final ActionButton secondaryButton;
    private final ActionButton tertiaryButton;

    public FeedActionButtonsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The children are always in the order primary, secondary, tertiary.
        primaryButton = addButton(context);
        secondaryButton = addButton(context);
        tertiaryButton = addButton(context);
    }

    public ActionButton getSecondaryButton() {
        return secondaryButton;
    }

    /**
     * Shows the provider's actions; the control is hidden when none is shown.
     *
     * @param organizationId the other organization that the item comes from, or null for the
     *                       user's own; the links of another organization's items are left out,
     *                       since this session can't open them
     * @param owner          the person whose home page the item is on
     * @param item           the item, whose text the buttons' descriptions name
     * @param stacked        puts the buttons one below the other instead of side by side
     */
    public void bindActions(ActionProvider provider, String organizationId, IPEPerson owner, ActionListener listener, FeedItem item, boolean stacked) {
        setOrientation(stacked ? VERTICAL : HORIZONTAL);
        // |= rather than ||, so all three buttons are bound even after one is shown. Otherwise a
        // reused cell could keep an earlier item's buttons.
        boolean shown = bindButton(primaryButton, ActionButton.ButtonStyle.PRIMARY, provider.getPrimaryAction(), provider, organizationId, owner, listener, item);
        shown |= bindButton(secondaryButton, ActionButton.ButtonStyle.SECONDARY, provider.getSecondaryAction(), provider, organizationId, owner, listener, item);
        shown |= bindButton(tertiaryButton, ActionButton.ButtonStyle.TERTIARY, provider.getTertiaryAction(), provider, organizationId, owner, listener, item);
        // When no action is shown, the whole control takes no space.
        setVisibility(shown ? VISIBLE : GONE);
    }

    private boolean bindButton(ActionButton button, ActionButton.ButtonStyle style, final Action action, final ActionProvider provider,
                               String organizationId, final IPEPerson owner, final ActionListener listener, FeedItem item) {
        // Links are hidden for another organization's items; posts still show.
        boolean shown = action != null && !(action.getUriType() == Action.ActionUriType.LINK && organizationId != null);
        button.setVisibility(shown ? VISIBLE : GONE);
        if (!shown) {
            // A hidden button drops its listener, so it holds no earlier item's action.
            button.setOnClickListener(null);
            return false;
        }
        button.setStyle(style);
        button.setText(action.getLabel());
        // A label "Pay" with item text "Bill due" reads "Pay, Bill due".
        button.setContentDescription(item == null || item.getDisplayText() == null ? action.getLabel() : action.getLabel() + ", " + item.getDisplayText());
        button.setOnClickListener(v -> onActionClicked(provider, action, owner, listener));
        return true;
    }

    private void onActionClicked(ActionProvider provider, Action action, IPEPerson owner, ActionListener listener) {
        // The listener hears of the choice before the launch URI is handed on.
        listener.onActionSelected(provider, action);
        switch (action.getUriType()) {
            case LINK:
                listener.forwardToParent(getContext(), owner, EVENT_OPEN_LINK, action.getLaunchUri());
                break;
            case INVISIBLE_POST:
            case HARD_POST:
            case SOFT_POST:
                // The three post types all go up as an ActionClickEvent; other types are only
                // reported to onActionSelected.
                listener.onCellEvent(getContext(), owner, new ActionClickEvent(action));
                break;
            default:
                break;
        }
    }

    private ActionButton addButton(Context context) {
        ActionButton button = new ActionButton(context);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }
}
