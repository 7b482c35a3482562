/*
 * Builds one person's native home page as a vertical layout: a horizontal strip of quick links
 * above a feed list, both filled from a single home page response. bind picks the owner and calls
 * load. load builds the home page service from FeedRequestFactory and passes a non-null answer to
 * show, unless the owner changed meanwhile. While the host is at least started and the view is
 * attached, the refresh broadcast and each finished or failed feed action trigger a reload. Quick
 * link clicks and the feed's link actions open through the deep link component.
 */
package com.brivitra.patientengagement.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.homepage.header.CovidQuickLinkButton;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.FeedAdapter;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.FeedCellViewHolder;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.ActionRequest;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedRequestFactory;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.HomePageResponse;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.menu.CellEvent;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkButton;
import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkItem;
import com.google.gson.JsonElement;

/**
 * The home page of one person: the quick links above the feed, both loaded from the server. While
 * its host is started it loads again when the home page is refreshed or an action of the feed is
 * done, and opens the links that its cells ask for through the deep link component.
 */
public class HomePageView extends LinearLayout implements FeedCellCallbacks, FeedCellViewHolder.InvisiblePostHandler,
        FeedRequestFactory.ActionListener {
    private final HorizontalScrollView quickLinksScroll;
    private final LinearLayout quickLinks;
    private final FeedAdapter adapter;
    /**
     * Registered on the host's ON_START and unregistered on ON_STOP, so broadcasts reload the page
     * only while the host is started.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };
    private UserContext userContext;
    /**
     * Null until bind runs, and load does nothing while it is null.
     */
    private IPEPerson owner;
    private final LifecycleOwner host;
    private final LifecycleEventObserver hostObserver;

    /**
     * @param host the fragment or activity that shows the view, whose lifecycle it follows
     */
    public HomePageView(Context context, LifecycleOwner host, UserContext userContext) {
        super(context);
        this.userContext = userContext;
        setOrientation(VERTICAL);
        quickLinksScroll = new HorizontalScrollView(context);
        quickLinks = new LinearLayout(context);
        quickLinksScroll.addView(quickLinks);
        addView(quickLinksScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        RecyclerView feedList = new RecyclerView(context);
        feedList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new FeedAdapter(this, this);
        feedList.setAdapter(adapter);
        // A height of 0 with weight 1 lets the feed fill all the height left below the quick links
        // strip.
        addView(feedList, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        this.host = host;
        // Keeps the refresh receiver and the FeedRequestFactory action listener registered
        // together, so both are on or both are off.
        hostObserver = (source, event) -> {
            if (event == Lifecycle.Event.ON_START) {
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver,
                        new IntentFilter(HomePageComponentAPI.ACTION_REFRESH_HOME_PAGE));
                FeedRequestFactory.getInstance().addActionListener(this);
            } else if (event == Lifecycle.Event.ON_STOP) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
                FeedRequestFactory.getInstance().removeActionListener(this);
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A lifecycle observer is brought up to the host's current state when added, so a host
        // that is already started still delivers ON_START and registration happens at once.
        host.getLifecycle().addObserver(hostObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the observer sends no ON_STOP. When the host is still started, the stop step
        // runs by hand. Without it, the receiver and action listener would stay registered and
        // keep reloading a detached view.
        host.getLifecycle().removeObserver(hostObserver);
        if (host.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            hostObserver.onStateChanged(host, Lifecycle.Event.ON_STOP);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Shows the person's home page, or the user's first person's when the person is null.
     */
    public void bind(UserContext userContext, IPEPerson person) {
        this.userContext = userContext;
        // With a null person this takes the first entry, so the user must have at least one person
        // or get(0) throws.
        owner = person != null ? person : userContext.getPersons().get(0);
        load();
    }

    /**
     * Loads the home page from the server and shows it.
     */
    public void load() {
        if (owner == null) {
            return;
        }
        // Captured so that a reply arriving after bind switched to another person is dropped and
        // does not show the old person's page. The check compares references.
        final IPEPerson loadingFor = owner;
        IWebService<HomePageResponse> service = FeedRequestFactory.getInstance().buildHomePageService(owner);
        service.setCompleteListener(response -> {
            if (response != null && loadingFor == owner) {
                show(response);
            }
        });
        // On failure only a toast is shown, and the page keeps what it showed before.
        service.setErrorListener(exception -> ToastUtil.makeErrorToast(getContext(), R.string.wp_home_feed_load_failed, Toast.LENGTH_LONG).show());
        service.run();
    }

    private void show(HomePageResponse response) {
        // Stores the owner's menus on each successful load, so getStaticMenus reflects the latest
        // response.
        HomePageComponentAPI.setStaticMenus(owner, response.getMenuGroups());
        boolean canAccessCovidStatus = userContext != null && userContext.getUser() != null && userContext.getUser().canAccessCovidStatus();
        quickLinks.removeAllViews();
        for (QuickLinkItem item : response.getQuickLinks()) {
            // COVID quick links are skipped for a user without COVID status access, and a missing
            // user counts as no access.
            if (item.isCovid() && !canAccessCovidStatus) {
                continue;
            }
            QuickLinkButton button = item.isCovid() ? new CovidQuickLinkButton(getContext()) : new QuickLinkButton(getContext());
            button.bind(item, owner, this);
            quickLinks.addView(button);
        }
        // Hides the strip when no button remains. For example, a response whose only quick link is
        // COVID, shown to a user without access, leaves the strip gone.
        quickLinksScroll.setVisibility(quickLinks.getChildCount() == 0 ? GONE : VISIBLE);
        adapter.setItems(owner, response.getFeedItems());
    }

    @Override
    public void onCellEvent(Context context, IPEPerson owner, CellEvent event) {
        // Only quick link clicks are acted on here. Other cell events, such as a feed action's
        // ActionClickEvent, pass through without effect.
        if (event instanceof QuickLinkButton.ClickEvent) {
            openLink(context, ((QuickLinkButton.ClickEvent) event).getQuickLinkItem().getLaunchUri());
        }
    }

    @Override
    public void forwardToParent(Context context, IPEPerson owner, String eventName, String eventData) {
        if (FeedActionButtonsControl.EVENT_OPEN_LINK.equals(eventName)) {
            openLink(context, eventData);
        }
    }

    private static void openLink(Context context, String url) {
        IDeepLinkComponentAPI deepLinks = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        // Nothing happens when no deep link component is registered or the link is null.
        if (deepLinks != null && url != null) {
            deepLinks.tryHandleDeepLink(context, url, null);
        }
    }

    @Override
    public void handleInvisiblePost(Action action, String launchUri) {
        // Posts to the action's URI for the current owner. The JSON answer is not read, and its
        // arrival only triggers a reload.
        IWebService<JsonElement> service = FeedRequestFactory.getInstance().buildLaunchUriService(owner, launchUri, JsonElement.class);
        service.setCompleteListener(result -> load());
        // A failure takes the same path as a failed feed action, with no request object.
        service.setErrorListener(exception -> onActionFailed(null, exception));
        service.run();
    }

    @Override
    public void onActionComplete(ActionRequest request) {
        load();
    }

    /**
     * Says that the action failed, and loads the feed again, as it may have changed meanwhile.
     */
    @Override
    public void onActionFailed(ActionRequest request, WebServiceFailedException exception) {
        // Shows the error, then reloads.
        ToastUtil.makeErrorToast(getContext(), R.string.wp_feed_action_failed, Toast.LENGTH_LONG).show();
        load();
    }
}
