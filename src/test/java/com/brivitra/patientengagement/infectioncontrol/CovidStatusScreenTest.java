/*
 * Drives the infection control component's COVID-19 status fragment and detail fragment inside a
 * Robolectric activity, logged in against the test session's stub server. The tests check what the
 * screens render and what the screens write back into the server's data. Each test hosts its
 * fragment through show, then polls for views with awaitAdvancing, which sleeps and moves the main
 * looper's clock on so that server replies and scheduled polls get processed. The find and text
 * helpers walk the view tree depth first and match visible text, and PreloginCovidStatusTest
 * imports and reuses them.
 */
package com.brivitra.patientengagement.infectioncontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.infectioncontrol.views.TestStatusDetailRow;
import com.brivitra.patientengagement.infectioncontrol.views.VaccineStatusDetailRow;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.Predicate;
import java.util.function.Supplier;

import testsupport.TestSession;

/**
 * The COVID-19 status screen of the registered component, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class CovidStatusScreenTest {
    /**
     * Fetched from the process-wide provider when each test instance is built; both tests take
     * their fragments from it.
     */
    private final IInfectionControlComponentAPI api = ComponentAPIProvider.getInstance()
            .getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);

    @Test
    public void theScreenShowsTheStatusAndItsSyncAndReconciliationUpdateTheRecord() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("alice", "ORG1");
            Fragment fragment = api.getInfectionControlFragment(s.patient(0), "COVID-19");
            View screen = show(fragment);

            // The row does not exist until the status request returns, so the lookup is polled
            // rather than done once.
            VaccineStatusDetailRow vaccines = awaitAdvancing(() -> find(screen, VaccineStatusDetailRow.class));
            assertEquals("1 of 2 doses", text(vaccines, R.id.status_row_title));
            assertTrue(text(find(screen, TestStatusDetailRow.class), R.id.status_row_title).startsWith("Not detected, "));

            // "Check now" queries the registry and syncs the linked organizations; the server
            // finishes on the first poll, three seconds later, and the screen reloads.
            vaccines.findViewById(R.id.status_row_banner_primary).performClick();
            // Asserted right after the click with no looper advance, so the row has to switch its
            // banner to the checking state synchronously.
            assertEquals("Checking for vaccines", text(vaccines, R.id.status_row_banner_title));
            // The reload builds a new row object, so the poll waits for a row that is not the
            // instance found before the click; returning null keeps awaitAdvancing going.
            VaccineStatusDetailRow synced = awaitAdvancing(() -> {
                VaccineStatusDetailRow row = find(screen, VaccineStatusDetailRow.class);
                return row != vaccines ? row : null;
            });
            assertEquals("Fully vaccinated", text(synced, R.id.status_row_title));

            // The dose from Lakeside Hospital came as reported; adding it keeps it on the record.
            Button add = awaitAdvancing(() -> find(screen, Button.class, text("Add to record")));
            add.performClick();
            // awaitAdvancing stops only on a non-null value, so the ternary turns the button's
            // absence into true and its presence into null.
            awaitAdvancing(() -> find(screen, Button.class, text("Add to record")) == null ? true : null);
            // Index 1 is the second dose in the stub server's record for the patient, the one that
            // was added; adding it removes its reported field.
            JsonElement dose = s.server.getData().get("covid").getAsJsonObject().getAsJsonObject("patients")
                    .getAsJsonObject("P-ALICE").getAsJsonArray("doses").get(1);
            assertEquals("IMM-A2", dose.getAsJsonObject().get("uri").getAsString());
            assertFalse(dose.getAsJsonObject().has("reported"));

            // The banner of the finished sync tells, on request, which organizations it checked.
            awaitAdvancing(() -> find(screen, Button.class, text("Learn more"))).performClick();
            // The sheet is looked up under its tag in the hosting activity's fragment manager, not
            // in the fragment's child manager.
            Fragment sheet = awaitAdvancing(() -> fragment.requireActivity().getSupportFragmentManager()
                    .findFragmentByTag("covidVaccineSyncLearnMoreBottomSheet"));
            assertNotNull(find(sheet.requireView(), TextView.class, text("Lakeside Hospital")));
        }
    }

    @Test
    public void theDetailScreenShowsTheBarcodesAndSharesTheHealthCard() throws Exception {
        try (TestSession s = TestSession.start()) {
            s.login("bob", "ORG1");
            Fragment fragment = api.getInfectionControlDetailFragment(s.patient(0));
            View screen = show(fragment);

            ImageView barcode = awaitAdvancing(() -> find(screen, ImageView.class, description(R.string.wp_infection_control_vaccine_barcode_description)));
            // A width above zero shows that a barcode bitmap was really drawn, not just that the
            // image view exists.
            assertTrue(((BitmapDrawable) barcode.getDrawable()).getBitmap().getWidth() > 0);
            assertNotNull(find(screen, ImageView.class, description(R.string.wp_infection_control_test_barcode_description)));

            screen.findViewById(R.id.covid_status_share_health_card).performClick();
            // The share button starts a chooser, and the actual share intent rides inside it as
            // EXTRA_INTENT.
            Intent chooser = awaitAdvancing(() -> shadowOf(fragment.requireActivity()).peekNextStartedActivity());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("verifiableCredential"));
        }
    }

    /**
     * Hosts the fragment in a fresh, fully set-up FragmentActivity; commitNow runs the transaction
     * before returning, so the fragment's view exists and requireView does not throw.
     */
    private static View show(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.requireView();
    }

    /**
     * Runs the main looper, moving its clock on, until the value is there.
     */
    private static <T> T awaitAdvancing(Supplier<T> value) throws InterruptedException {
        // At most 500 rounds, each a 10 ms real sleep plus 100 ms of looper time: about 5 s of
        // wall time and 50 s of simulated time. The real sleep lets work on other threads finish,
        // and the idle runs whatever that work posted. If the value never arrives, null is
        // returned and the caller's next use fails.
        for (int i = 0; i < 500 && value.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return value.get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Matches the first view of the type anywhere in the tree, the root included.
     */
    static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, found -> true);
    }

    /**
     * The first view of the type under the view that matches.
     */
    static <T extends View> T find(View view, Class<T> type, Predicate<T> match) {
        // The view is tested before its children, so the search is pre-order, depth first, with
        // children in index order; a matching parent hides any match below it.
        if (type.isInstance(view) && match.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends TextView> Predicate<T> text(String text) {
        // Only visible views match, so a hidden view with the same text is skipped; contentEquals
        // compares against any CharSequence, styled text included.
        return view -> view.getVisibility() == View.VISIBLE && text.contentEquals(view.getText());
    }

    private static Predicate<ImageView> description(int stringResId) {
        // The string is resolved through the view's own context; String.valueOf turns a missing
        // description into the text "null" instead of throwing.
        return view -> view.getContext().getString(stringResId).contentEquals(String.valueOf(view.getContentDescription()));
    }

}
