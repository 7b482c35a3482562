/*
 * Runs the home page component against the session's server. Each test starts a TestSession, logs
 * a user in, looks up the home page API and hosts its view in a Robolectric AppCompatActivity.
 * showHomePage creates, attaches and binds the view. Tests wait with TestSession.await for cells,
 * click ActionButtons found by label and check both the view and the server's JSON data. first
 * forces a fixed-size measure and layout before each search and skips GONE subtrees. feed and item
 * read the server's data, and one test edits it before acting.
 */
package com.brivitra.patientengagement.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.homepage.covidquickaccess.OnboardingCovidQuickAccessFragment;
import com.brivitra.patientengagement.homepage.header.CovidQuickLinkButton;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.FastPassFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.MediaFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.MessageFeedCell;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedDisplayTextControl;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import testsupport.TestSession;

/**
 * The home page component against the stub server, its view hosted in a plain activity.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    /**
     * All four are set in setUp; the session is closed after each test.
     */
    private TestSession session;
    private UserContext alice;
    private IHomePageComponentAPI api;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        session = TestSession.start();
        alice = session.login("alice", "ORG1");
        // The API comes from the shared component provider, looked up after the login.
        api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        // setup() brings the activity to resumed, so views and fragments can be attached at once.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * The feed shows each item in its cell, and a dismiss removes the item on the server and
     * from the feed.
     */
    @Test
    public void feedItemsAreShownAndDismissed() {
        // await keeps polling until the lambda returns non-null, here until a media cell has been
        // laid out.
        View home = showHomePage();
        MediaFeedCell media = TestSession.await(() -> first(home, MediaFeedCell.class));
        // Looked up without waiting; the test expects the message cell to arrive in the same load
        // as the media cell.
        MessageFeedCell message = first(home, MessageFeedCell.class);
        assertNotNull(first(home, FastPassFeedCell.class));
        assertEquals("New message from Dr. Ana Rivera", message.getContentDescription().toString());
        assertTrue(texts(message).contains("Hi Alice, your results look good."));
        assertTrue(texts(message).contains("Read message"));
        // Binding is also expected to fill the static menus, keyed by the user's account id.
        assertEquals("epichttp://scheduling",
                HomePageComponentAPI.getStaticMenus().get("P-ALICE").get(0).getMenuItems().get(0).getLaunchUri());

        button(media, "Dismiss").performClick();

        // await needs a non-null value to stop, so the lambda maps a vanished cell to true and a
        // remaining cell to null.
        assertNotNull(TestSession.await(() -> first(home, MediaFeedCell.class) == null ? true : null));
        // The dismissal should reach the server: the item is gone from its feed and an audit entry
        // is the first in its ActionLog.
        assertNull(item("FEED-A2"));
        JsonObject audit = feed().getAsJsonArray("ActionLog").get(0).getAsJsonObject();
        assertEquals("AUD-FLU", audit.get("AuditId").getAsString());
        assertNotNull(first(home, MessageFeedCell.class));
    }

    /**
     * Accepting an earlier appointment moves the appointment, and the cell says so.
     */
    @Test
    public void acceptingAnOfferMovesTheAppointment() {
        View home = showHomePage();
        FastPassFeedCell cell = TestSession.await(() -> first(home, FastPassFeedCell.class));

        button(cell, "Accept").performClick();

        // Checked straight after the click, before any answer arrives: the loading overlay shows
        // at once.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.wp_loading_container).getVisibility());
        String header = "Your appointment has been moved";
        // The cell is looked up again on each poll rather than reusing cell. Polling stops once a
        // cell shows the moved header.
        FastPassFeedCell moved = TestSession.await(() -> texts(first(home, FastPassFeedCell.class)).contains(header) ? first(home, FastPassFeedCell.class) : null);
        assertNotNull(moved);
        assertEquals(View.GONE, moved.findViewById(R.id.wp_loading_container).getVisibility());
        // The server should now hold the offered slot as the first appointment's date, with the
        // offer marked Accepted.
        JsonObject appointment = session.server.getData().get("appointments").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("2030-06-05T09:00:00", appointment.get("date").getAsString());
        assertEquals("Accepted", item("FEED-A3").get("OfferStatus").getAsString());
    }

    /**
     * Declining hides the offer at once and keeps the appointment.
     */
    @Test
    public void decliningAnOfferHidesItAndKeepsTheAppointment() {
        View home = showHomePage();
        FastPassFeedCell cell = TestSession.await(() -> first(home, FastPassFeedCell.class));

        button(cell, "Keep my appointment").performClick();

        // Checked straight after the click: a declined offer is hidden at once, while the server
        // update is waited for afterwards.
        assertEquals(View.INVISIBLE, cell.getVisibility());
        assertNotNull(TestSession.await(() -> "Declined".equals(item("FEED-A3").get("OfferStatus").getAsString()) ? true : null));
        JsonObject appointment = session.server.getData().get("appointments").getAsJsonArray().get(0).getAsJsonObject();
        // The first appointment keeps its original date.
        assertEquals("2030-06-20T14:30:00", appointment.get("date").getAsString());
    }

    /**
     * An answer to an offer that the server no longer holds open fails: the offer stays, its
     * header says so in the neutral style, and the user can try again.
     */
    @Test
    public void answeringAClosedOfferFails() {
        View home = showHomePage();
        FastPassFeedCell cell = TestSession.await(() -> first(home, FastPassFeedCell.class));
        // Marking the offer Declined in the server's data before the click makes the Accept arrive
        // at an offer that is already closed.
        item("FEED-A3").addProperty("OfferStatus", "Declined");

        button(cell, "Accept").performClick();

        String failed = activity.getString(R.string.wp_fast_pass_response_failed);
        FastPassFeedCell shown = TestSession.await(() -> texts(first(home, FastPassFeedCell.class)).contains(failed) ? first(home, FastPassFeedCell.class) : null);
        assertNotNull(shown);
        assertEquals(View.GONE, shown.findViewById(R.id.wp_loading_container).getVisibility());
        TextView header = first(shown, FeedDisplayTextControl.class).getDisplayStringTextView();
        // The failure header must not use the warning colour.
        assertTrue(header.getCurrentTextColor() != activity.getColor(R.color.wp_feed_header_warning));
        // The Accept button is still present, so the offer can be answered again.
        assertNotNull(button(shown, "Accept"));
    }

    /**
     * The COVID-19 quick access page is shown over the home page once, and the home page has
     * the COVID quick link with its QR code icon.
     */
    @Test
    public void covidQuickAccess() {
        // The first request with the default logic gives the onboarding fragment; the second,
        // after it has been shown, gives null.
        Fragment overlay = api.getOverlayFragment(alice, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, session.patient(0).getPatient());
        assertTrue(overlay instanceof OnboardingCovidQuickAccessFragment);
        // commitNow attaches the fragment before returning, so requireView has a view to search.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, overlay).commitNow();
        assertTrue(texts(overlay.requireView()).contains(activity.getString(R.string.wp_home_onboarding_covid_quick_access_title)));
        assertNull(api.getOverlayFragment(alice, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, session.patient(0).getPatient()));
        // A link whose icon colour is empty gets the default colour.
        feed().getAsJsonArray("QuickLinks").get(0).getAsJsonObject().addProperty("IconColor", "");

        View home = showHomePage();
        CovidQuickLinkButton covid = TestSession.await(() -> first(home, CovidQuickLinkButton.class));
        // The quick link shows no title text; its content description carries the onboarding
        // title, and both icons are shown.
        assertEquals("", covid.getTitleTextView().getText().toString());
        assertEquals(activity.getString(R.string.wp_home_onboarding_covid_quick_access_title), covid.getContentView().getContentDescription());
        assertNotNull(covid.getIconImageView().getDrawable());
        assertEquals(View.VISIBLE, covid.findViewById(R.id.wp_quicklink_secondary_icon).getVisibility());
    }

    /**
     * Create, attach, then bind: binding happens once the view is the activity's content.
     */
    private View showHomePage() {
        View home = api.createHomePageViewForActivity(activity, activity, alice);
        activity.setContentView(home);
        api.bindHomePageView(home, alice, session.patient(0).getPatient());
        return home;
    }

    /**
     * Returns the feed object for the user's account, as the session's server holds it.
     */
    private JsonObject feed() {
        return session.server.getData().get("feed").getAsJsonObject().getAsJsonObject("P-ALICE");
    }

    /**
     * Linear search by Identifier; returns null when no item matches.
     */
    private JsonObject item(String id) {
        for (JsonElement item : feed().getAsJsonArray("FeedItems")) {
            if (id.equals(item.getAsJsonObject().get("Identifier").getAsString())) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The first shown view of the type below the root, after a layout pass.
     */
    private static <T extends View> T first(View root, Class<T> type) {
        // EXACTLY fixes the root at 1080 by 4000 whatever its content wants, and layout then
        // places the children, so views added since the last pass can be found.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A GONE view hides its whole subtree. An INVISIBLE view is still found, so a declined
        // cell that was made INVISIBLE still counts.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        // The parent is added before its children, so first returns the first match in
        // depth-first, pre-order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        // A null root gives an empty list, so a poll on a cell that is not there yet finds no text
        // and keeps waiting.
        if (root != null) {
            collect(root, TextView.class, views);
        }
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * Matches the whole shown label exactly and returns the first such button in tree order, or
     * null.
     */
    private static ActionButton button(View root, String text) {
        List<ActionButton> buttons = new ArrayList<>();
        collect(root, ActionButton.class, buttons);
        for (ActionButton button : buttons) {
            if (text.equals(button.getText().toString())) {
                return button;
            }
        }
        return null;
    }
}
