/*
 * Drives ComposeActivity on Robolectric against the stub server from TestSession and checks what
 * message reaches the server's JSON. open builds the activity and waits until its content is
 * visible; choose, type and send act in place of the user's list picks, typing and send menu item,
 * and idle the main looper so the resulting work runs. Each test then polls the server's message
 * list for the patient until the expected count appears, or checks the alert or toast that stops a
 * send. The cases are a medical advice message with a photo, a customer service message sent for a
 * proxy record, a missing subject, an over-long body, and a subject carried in by a deep link.
 */
package epic.mychart.android.library.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.general.DeepLinkManager;
import testsupport.FileProviders;
import testsupport.TestSession;

@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {

    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        FileProviders.forgetRoots();
    }

    /**
     * setup takes the activity to resumed, and the await then holds until the compose view is
     * visible, so callers never act on a screen that is still loading.
     */
    private static ComposeActivity open(Intent intent) {
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        TestSession.await(() -> activity.findViewById(R.id.Compose_Parent).getVisibility() == View.VISIBLE ? true : null);
        return activity;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric's latest shown dialog, cast to the appcompat AlertDialog.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Picks the item of the latest list dialog that reads the text.
     */
    private static void choose(String text) {
        // Matches on each item's String.valueOf, so an item whose string form differs from its
        // shown text cannot be picked this way.
        ListAdapter items = latestDialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (text.equals(String.valueOf(items.getItem(i)))) {
                // Clicks with no view, using the position as the id. Idling afterwards runs the
                // click's handlers before the caller goes on.
                latestDialog().getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Failing here names the missing option, instead of leaving a later, unrelated assertion
        // to fail.
        throw new AssertionError("no item " + text);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void send(ComposeActivity activity) {
        // Sends through the menu item, then idles so that validation and any dialog happen before
        // returning.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.ComposeMenu_Send));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JsonArray messages(TestSession session, String patient) {
        // The stub server's stored messages, one array for each patient id.
        return session.server.getData().get("messages").getAsJsonObject().getAsJsonObject("messages").getAsJsonArray(patient);
    }

    /**
     * The message of the latest alert; null while a progress dialog is the latest.
     */
    private static String dialogMessage() {
        // While a progress dialog is the latest, there is no alert text to read.
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) {
            return null;
        }
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aMedicalAdviceMessageWithAPhotoIsSentAndKept() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            // External storage is reported as mounted, so the photo option can be used.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Records whether the sent broadcast arrives; it is checked only after the sent alert
            // is dismissed.
            AtomicBoolean sentHeard = new AtomicBoolean();
            LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    sentHeard.set(true);
                }
            }, new IntentFilter("epic.mychart.android.library.messages.ComposeActivity#MESSAGE_SENT"));
            ComposeActivity activity = open(ComposeActivity.newIntentForType(context(), Message.MessageType.kMessageTypeMedicalAdvice));

            // The To button shows a list of recipients.
            activity.findViewById(R.id.Compose_ToButton).performClick();
            choose("Dr. Jane Smith");

            // The user picks a photo from the gallery
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // An 8 by 8 bitmap compressed as JPEG at quality 90. Its bytes are written to the file
            // and later compared with the uploaded data.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            // The photo sits in the app's cache directory and is handed back as a file Uri.
            File photo = new File(context().getCacheDir(), "rash.jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                out.write(jpeg.toByteArray());
            }
            LinearLayout thumbnails = activity.findViewById(R.id.Compose_AttachmentList);
            // The first thumbnail opens the attachment chooser.
            thumbnails.getChildAt(0).performClick();
            choose(activity.getString(R.string.wp_file_chooser_choose_photo));
            // Choosing the photo option starts a picker for a result, which is answered here with
            // the photo's Uri.
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // The row's count grows from one to two once the photo is attached.
            TestSession.await(() -> thumbnails.getChildCount() == 2 ? true : null);
            // Accepts the dialog that comes up after attaching.
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            type(activity, R.id.Compose_SubjectNone, "Rash on my arm");
            type(activity, R.id.Compose_Message, "It started on Monday.");
            send(activity);

            // The patient starts with one stored message, so the sent one is the second entry.
            JsonObject sent = TestSession.await(() -> messages(session, "P-ALICE").size() == 2 ? messages(session, "P-ALICE").get(1).getAsJsonObject() : null);
            assertEquals("Rash on my arm", sent.get("subject").getAsString());
            assertEquals("It started on Monday.", sent.get("body").getAsString());
            assertEquals("Dr. Jane Smith", sent.get("to").getAsString());
            JsonObject attachment = sent.getAsJsonArray("attachments").get(0).getAsJsonObject();
            assertEquals("jpg", attachment.get("fileType").getAsString());
            // The first image attached is labelled Image 1.
            assertEquals("Image 1", attachment.get("label").getAsString());
            // The server holds the attachment as the exact JPEG bytes in standard Base64.
            assertEquals(Base64.getEncoder().encodeToString(jpeg.toByteArray()), attachment.get("data").getAsString());

            // Waits for the sent alert, which replaces the progress dialog.
            TestSession.await(() -> activity.getString(R.string.wp_compose_alert_messagesent).equals(dialogMessage()) ? true : null);
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Dismissing the alert broadcasts the sent message and finishes the screen.
            assertTrue(sentHeard.get());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aCustomerServiceMessageForAProxyRecordGoesWithItsTopicAndTheProxyNotice() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("bob", "ORG1");
            // Switches to the record at index 1 of the logged-in user's list, a proxy record, so
            // the message is filed under that patient.
            SessionStore.switchLocalUser(context(), 1);
            ComposeActivity activity = open(ComposeActivity.newCustomerServiceIntent(context(), "ENC-1"));

            // The topic field opens a list of topics.
            activity.findViewById(R.id.Compose_TopicText).performClick();
            choose("Insurance");
            type(activity, R.id.Compose_SubjectNone, "New insurance card");
            type(activity, R.id.Compose_Message, "His plan changed in May.");
            send(activity);

            // The proxy patient has no stored messages yet, so the new one is the first.
            JsonObject sent = TestSession.await(() -> messages(session, "P-CARL").size() == 1 ? messages(session, "P-CARL").get(0).getAsJsonObject() : null);
            assertEquals("Insurance", sent.get("topic").getAsString());
            assertEquals("New insurance card", sent.get("subject").getAsString());
            // For a proxy record, the body starts with a notice naming the sender and the patient,
            // followed by a blank line.
            assertEquals("This message was sent by Bob Example on behalf of Carl Example.\n\nHis plan changed in May.", sent.get("body").getAsString());

            // Back on his own record through the person picker, his message goes without it.
            epic.mychart.android.library.utilities.MyChartRefComponentAPI.selectPatientByAccountId(context(), "P-BOB");
            activity = open(ComposeActivity.newCustomerServiceIntent(context(), "ENC-1"));
            activity.findViewById(R.id.Compose_TopicText).performClick();
            choose("Insurance");
            type(activity, R.id.Compose_SubjectNone, "New insurance card");
            type(activity, R.id.Compose_Message, "Mine changed too.");
            send(activity);
            // The user's own message keeps the typed body unchanged.
            assertEquals("Mine changed too.", TestSession.await(() -> messages(session, "P-BOB").size() == 1 ? messages(session, "P-BOB").get(0).getAsJsonObject().get("body").getAsString() : null));
        }
    }

    @Test
    public void aMessageWithoutSubjectIsNotSent() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            ComposeActivity activity = open(ComposeActivity.newIntentForType(context(), Message.MessageType.kMessageTypeMedicalAdvice));
            activity.findViewById(R.id.Compose_ToButton).performClick();
            // The message has a recipient and a body but no subject.
            choose("Lakeside Nurse Line");
            type(activity, R.id.Compose_Message, "Question");

            send(activity);

            // The subject check shows an alert instead of sending.
            assertEquals(activity.getString(R.string.wp_compose_alert_entersubject), dialogMessage());
            // Gives any send a moment to happen before checking that the patient still has only
            // the one seeded message.
            Thread.sleep(100);
            assertEquals(1, messages(session, "P-ALICE").size());
        }
    }

    @Test
    public void aBodyIsCutAtItsLengthWithAWarning() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            ComposeActivity activity = open(ComposeActivity.newIntentForType(context(), Message.MessageType.kMessageTypeMedicalAdvice));

            // One character past the limit.
            type(activity, R.id.Compose_Message, "x".repeat(5001));

            // The field keeps 5000 characters, and the toast reports the limit, formatted into its
            // string as "5000".
            assertEquals(5000, ((EditText) activity.findViewById(R.id.Compose_Message)).length());
            assertEquals(activity.getString(R.string.wp_compose_maxmessagelength, "5000"), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aTestResultQuestionFromADeepLinkStartsWithItsSubject() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            HashMap<String, String> question = new HashMap<>();
            question.put("subject", "Question about Lipid panel");
            question.put("fromActivity", "2");
            // Builds a medical advice link that carries a subject and a fromActivity parameter,
            // using the link scheme as its prefix.
            String link = DeepLinkManager.buildDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.MEDICAL_ADVICE, question);
            // Handling the link starts the compose screen through the application; the test takes
            // that intent from the application's shadow.
            ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class).tryHandleDeepLink(context(), link, null);

            ComposeActivity activity = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            // The subject from the link fills the subject field and also becomes the screen's
            // title.
            assertEquals("Question about Lipid panel", ((EditText) activity.findViewById(R.id.Compose_SubjectNone)).getText().toString());
            assertEquals("Question about Lipid panel", activity.getTitle().toString());
        }
    }
}
