/*
 * Drives the care team component through its API in Robolectric, against the stub server that a
 * TestSession starts and logs in to. Each test shows a fragment from api() in a TestHostActivity,
 * then reads the drawn rows through rows(), which polls until the list has text. clickInDetails
 * opens a provider's details dialog, presses one of its buttons and checks the dialog has closed,
 * so later reads see the list after the action. One test changes server data through
 * session.server mid-way to force a failed update.
 */
package com.brivitra.patientengagement.careteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.fragments.OutpatientProviderDetailFragment;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.api.general.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.general.DeepLinkManager;
import testsupport.Screens;
import testsupport.TestSession;

@RunWith(RobolectricTestRunner.class)
public class CareTeamTest {

    /**
     * Looks the care team API up in the provider's registry by its key, so the tests reach the
     * component through the same interface the app uses.
     */
    private static ICareTeamComponentAPI api() {
        return ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
    }

    /**
     * The texts of the rows of the host's list (the care team, or the bio) once it has them.
     */
    private static List<String> rows(Activity host, int listId) {
        // Like every await supplier here, it yields null until the list exists and has at least
        // one child, so the await has no result before the rows are drawn.
        return TestSession.await(() -> {
            List<String> texts = new ArrayList<>();
            android.view.ViewGroup list = host.findViewById(listId);
            // The null check sits in the loop condition, so a view that is not yet inflated gives
            // an empty list instead of an exception.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                // Every child must be a TextView, or this cast fails.
                texts.add(((TextView) list.getChildAt(i)).getText().toString());
            }
            return texts.isEmpty() ? null : texts;
        });
    }

    /**
     * Opens the details pop-up of the care team's provider at the row, and clicks its button.
     */
    private static void clickInDetails(TestHostActivity host, int row, int buttonId) {
        ((LinearLayout) host.findViewById(R.id.wp_careteam_list)).getChildAt(row).performClick();
        // Idling the main looper runs the click's pending work, so the dialog fragment is attached
        // before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        // The details fragment is registered under its class name as its tag.
        OutpatientProviderDetailFragment details = (OutpatientProviderDetailFragment) host.getSupportFragmentManager().findFragmentByTag(OutpatientProviderDetailFragment.class.getName());
        details.getDialog().findViewById(buttonId).performClick();
        // Runs the button's work before the check that the dialog has been dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the pop-up closes", host.getSupportFragmentManager().findFragmentByTag(OutpatientProviderDetailFragment.class.getName()));
    }

    private static TestHostActivity host() {
        // setupActivity takes a fresh host through create, start and resume.
        return Robolectric.setupActivity(TestHostActivity.class);
    }

    @Test
    public void aProviderIsHiddenFromTheCareTeamAndShownAgain() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("bob", "ORG1");
            TestHostActivity host = host();
            // The second argument is the title, which the next line checks the host took.
            host.show(api().getCareTeamFragment(session.patient(0), "My care team"));

            assertEquals("My care team", host.title);
            assertEquals(List.of("Dr. Ada Stone", "Dr. Ben Ray"), rows(host, R.id.wp_careteam_list));
            // The status button on the second row toggles that provider's hidden state, which
            // shows as a suffix on the row.
            clickInDetails(host, 1, R.id.wp_careteam_provider_status);
            // rows alone returns as soon as the list has any text, so this outer await keeps
            // re-reading until the second row carries the hidden marker; the second press below
            // waits for the opposite.
            assertEquals("Dr. Ben Ray (hidden)", TestSession.await(() -> rows(host, R.id.wp_careteam_list).get(1).contains("hidden") ? rows(host, R.id.wp_careteam_list).get(1) : null));
            clickInDetails(host, 1, R.id.wp_careteam_provider_status);
            assertEquals("Dr. Ben Ray", TestSession.await(() -> rows(host, R.id.wp_careteam_list).get(1).contains("hidden") ? null : rows(host, R.id.wp_careteam_list).get(1)));
        }
    }

    @Test
    public void theCareTeamLinkOpensTheUsersOwnCareTeamRightAfterLogin() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            // The link runs straight after login, with no screen open yet, and still succeeds.
            assertEquals(WPAPIDeepLinkExecuteResult.ExecuteSuccess, DeepLinkManager.executeDeepLinkUrl(RuntimeEnvironment.getApplication(), "epichttp://careteam"));
            // Opens the screen the link started and reads its list: this user's care team has a
            // single provider, already hidden.
            assertEquals(List.of("Dr. Ben Ray (hidden)"), rows(Screens.open(Screens.next()).get(), R.id.wp_careteam_list));
        }
    }

    @Test
    public void aFailedUpdateLeavesTheCareTeamAsItWasAndTheButtonsOpenTheirComponents() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("bob", "ORG1");
            TestHostActivity host = host();
            host.show(api().getCareTeamFragment(session.patient(0), "My care team"));
            // Waits for the list before pressing buttons in it.
            rows(host, R.id.wp_careteam_list);

            // The appointment component opens the provider's scheduling page.
            clickInDetails(host, 0, R.id.wp_careteam_provider_appointment);
            // The appointment button starts an activity, which is read by class name from the
            // shadow's queue.
            assertEquals("epic.mychart.android.library.appointments.WebSchedulingActivity", shadowOf(host).getNextStartedActivity().getComponent().getClassName());

            // The provider has left the care team on the server in the meantime.
            session.server.getData().get("careteam").getAsJsonObject().getAsJsonObject("Patients").getAsJsonObject("P-BOB").add("CareTeam", new JsonArray());
            // With the patient's CareTeam array emptied on the server, the status change is
            // refused.
            clickInDetails(host, 1, R.id.wp_careteam_provider_status);
            // The failure shows as a toast with the component's own string.
            assertEquals(host.getString(R.string.wp_careteam_status_update_failed), TestSession.await(ShadowToast::getTextOfLatestToast));
            // The row keeps its text without the hidden suffix, so the list was not changed
            // locally.
            assertEquals("Dr. Ben Ray", rows(host, R.id.wp_careteam_list).get(1));

            // The messaging component's page opens for writing to the provider.
            clickInDetails(host, 1, R.id.wp_careteam_provider_message);
            // The message button replaces the host's content with a web page fragment, whose
            // arguments name the compose path.
            MyChartWebArgs page = ((MyChartWebViewFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content)).getWebArgs();
            assertEquals("messaging/compose", page.getWebPath());
            // The first parameter is the provider's id, the same one used to open the bio below.
            assertEquals("D-200", page.getParameters().get(0).getValue());
        }
    }

    @Test
    public void theBiosOfTheEncountersTreatmentTeam() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("bob", "ORG1");
            PatientContext bob = session.patient(0);
            // The encounter is built by hand, with a fixed identifier and UCI and no web service
            // URL for any type.
            EncounterContext stay = new EncounterContext(bob.getOrganization(), bob.getUser(), bob.getPatient(), new IPEEncounter() {
                @Override
                public String getIdentifier() {
                    return "E-1001";
                }

                @Override
                public String getUci() {
                    return "UCI-7F3A";
                }

                @Override
                public String getWebServiceUrl(UrlType type) {
                    return null;
                }
            });
            TestHostActivity host = host();
            host.show(api().getCareTeamFragmentForEncounter(stay, "Your visit team"));

            // For an encounter, each row joins the provider's name and role during the visit, in
            // the server's order.
            assertEquals(List.of("Dr. Cleo West, Attending physician", "Dr. Ben Ray, Consulting physician"), rows(host, R.id.wp_careteam_list));
            ((LinearLayout) host.findViewById(R.id.wp_careteam_list)).getChildAt(0).performClick();
            // A click on the first row replaces the list with the bio. Its rows are the name, a
            // featured line, the visit role, the specialty and the bio text, and the host's title
            // becomes the provider's name.
            assertEquals(List.of("Dr. Cleo West", "Featured on your care team", "Role during your visit: Attending physician", "Internal medicine",
                    "Dr. West has led the ward team since 2015."), rows(host, R.id.wp_careteam_providerbio_recyclerview));
            assertEquals("Dr. Cleo West", host.title);

            // Opening a bio directly from a provider id and name skips the list.
            host.show(api().getEncounterCareTeamFragment(stay, "D-200", "Dr. Ben Ray"));
            assertEquals("Role during your visit: Consulting physician", rows(host, R.id.wp_careteam_providerbio_recyclerview).get(1));
            // Once the bio has rows, the loading view is gone.
            assertEquals(View.GONE, host.findViewById(R.id.wp_careteam_providerbio_loadingview).getVisibility());

            // A screen that is no component host shows the bio under its own title.
            androidx.fragment.app.FragmentActivity plain = Robolectric.setupActivity(androidx.fragment.app.FragmentActivity.class);
            // commitNow attaches the fragment synchronously, before its rows are read.
            plain.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, api().getEncounterCareTeamFragment(stay, "D-200", "Dr. Ben Ray")).commitNow();
            assertEquals("Role during your visit: Consulting physician", rows(plain, R.id.wp_careteam_providerbio_recyclerview).get(1));
            // Without a component host, the name goes to the activity's own title.
            assertEquals("Dr. Ben Ray", plain.getTitle().toString());

            // An id that is not on the encounter's team yields a single error reported to the
            // host, and no rows.
            host.show(api().getEncounterCareTeamFragment(stay, "D-999", "Dr. Nobody"));
            // Returns null until the host has recorded an error, then the count.
            assertEquals(1, TestSession.await(() -> host.errors.isEmpty() ? null : host.errors.size()).intValue());
        }
    }
}
