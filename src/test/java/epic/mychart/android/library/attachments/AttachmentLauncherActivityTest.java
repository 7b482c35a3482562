/*
 * Follows attachment deep links into the two launcher screens and checks what each does with a
 * document held by the test server. linked hands a link to the deep link component and returns the
 * screen it started, and open builds the attachment screen from that intent. savePrompt waits for
 * the create-document request and discards any other screens started before it. The save cases
 * answer the prompt with a file in the cache directory and compare the bytes written; the
 * unknown-document case expects an alert whose acceptance closes the screen.
 */
package epic.mychart.android.library.attachments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import epic.mychart.android.library.R;
import testsupport.FileProviders;
import testsupport.TestSession;

@RunWith(RobolectricTestRunner.class)
public class AttachmentLauncherActivityTest {

    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        FileProviders.forgetRoots();
    }

    /**
     * The screen that the deep link starts.
     */
    private static Intent linked(String link) {
        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class)
                .tryHandleDeepLink(RuntimeEnvironment.getApplication(), link, null);
        // The deep link manager is given the application context, so the started intent is read
        // from the application's shadow, not from an activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The screen where the user picks where to save a file, once the activity has started it;
     * screens it started before are passed over.
     */
    private static ShadowActivity.IntentForResult savePrompt(Activity activity) {
        return TestSession.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            // A screen started for another purpose is popped off the queue, so a later peek can
            // reach the save request; returning null keeps the wait going.
            if (next != null && !Intent.ACTION_CREATE_DOCUMENT.equals(next.intent.getAction())) {
                shadowOf(activity).getNextStartedActivityForResult();
                return null;
            }
            return next;
        });
    }

    private static AttachmentLauncherActivity open(String documentId) {
        return Robolectric.buildActivity(AttachmentLauncherActivity.class, linked("epichttp://attachment?dcsId=" + documentId)).setup().get();
    }

    @Test
    public void aDocumentWithoutAViewerIsSavedWhereTheUserPicks() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            AttachmentLauncherActivity activity = open("DOC-1");

            ShadowActivity.IntentForResult prompt = savePrompt(activity);
            // The result is delivered later against this same prompt intent, and the title extra
            // is the file name the picker suggests.
            assertEquals(733, prompt.requestCode);
            assertEquals("Visit summary.pdf", prompt.intent.getStringExtra(Intent.EXTRA_TITLE));

            File picked = new File(activity.getCacheDir(), "saved.pdf");
            // A file URI in the cache directory stands for the user's choice, so the written bytes
            // can be read back directly.
            shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

            // The server keeps each document as base64 under messages, documents, patient id and
            // document id; decoding it gives the bytes the saved file must equal.
            String stored = session.server.getData().get("messages").getAsJsonObject().getAsJsonObject("documents")
                    .getAsJsonObject("P-ALICE").getAsJsonObject("DOC-1").get("data").getAsString();
            assertArrayEquals(Base64.getDecoder().decode(stored), Files.readAllBytes(picked.toPath()));
            assertEquals(activity.getString(R.string.wp_file_download_success_message), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void anUnknownDocumentIsReportedAndTheScreenCloses() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            AttachmentLauncherActivity activity = open("DOC-2");

            // The first dialog to appear is read as the error alert.
            AlertDialog alert = TestSession.await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
            assertEquals("The document could not be loaded from Lakeside Health.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            // The alert's positive button is what closes the screen, so finishing is checked only
            // after it is pressed.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aTiffDocumentIsOfferedForSavingWhenTheUserDownloadsIt() throws Exception {
        try (TestSession session = TestSession.start()) {
            session.login("alice", "ORG1");
            TiffLauncherActivity activity = Robolectric.buildActivity(TiffLauncherActivity.class, linked("epichttp://previewtiff?dcsId=DOC-1")).setup().get();
            // Idling lets the screen show its dialog, whose first button starts the download.
            shadowOf(Looper.getMainLooper()).idle();

            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

            ShadowActivity.IntentForResult prompt = savePrompt(activity);
            assertEquals(733, prompt.requestCode);
            assertEquals("Visit summary.pdf", prompt.intent.getStringExtra(Intent.EXTRA_TITLE));
            // The screen stays open for the place the user picks, and saves the document there.
            assertFalse(activity.isFinishing());
            File picked = new File(activity.getCacheDir(), "saved.pdf");
            shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            // A nonempty file shows that the document was written to the chosen place.
            assertTrue(picked.length() > 0);
            assertTrue(activity.isFinishing());
        }
    }
}
