/*
 * Checks how DeepLinkManager treats links while nobody is logged in: which URLs it refuses
 * outright, and how a good link is stored as pending for after login. The session store and the
 * static pending link are reset before each test, since they would otherwise carry over from one
 * test to the next.
 */
package epic.mychart.android.library.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.api.general.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.utilities.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void noSession() {
        SessionStore.clearValues();
        DeepLinkManager.pendingDeepLink = null;
    }

    @Test
    public void malformedAndLogoutLinksAreRefused() {
        // Only the app's own link scheme is accepted; an http URL counts as a bad URL.
        assertEquals(WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl, DeepLinkManager.executeDeepLinkUrl(context, "http://portal.example.org/messages"));
        // A parameter separator placed before the query mark makes the URL malformed.
        assertEquals(WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl, DeepLinkManager.executeDeepLinkUrl(context, "epichttp://messages&id=1?x=2"));
        // A link with no feature name is refused.
        assertEquals(WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl, DeepLinkManager.executeDeepLinkUrl(context, "epichttp://?id=1"));
        // Logout gets its own result, distinct from a bad URL.
        assertEquals(WPAPIDeepLinkExecuteResult.ExecuteFailedLogout, DeepLinkManager.executeDeepLinkUrl(context, "epichttp://logout"));
        // None of the refused links is kept for later.
        assertFalse(DeepLinkManager.hasPendingDeepLink());
    }

    @Test
    public void aLinkOpenedBeforeLoginIsKeptForAfterIt() {
        IDeepLinkComponentAPI deepLinks = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        // With no session, handling returns false and the link is kept instead.
        assertFalse(deepLinks.handleDeepLink(context, "epichttp://Messages?id=MSG%2017", null, null));
        assertTrue(DeepLinkManager.hasPendingDeepLink());
        // Parameter names come back upper-cased and values percent-decoded, so id=MSG%2017 reads
        // as ID -> "MSG 17".
        assertEquals("MSG 17", DeepLinkManager.getCurrentDeepLinkParams().get("ID"));
        // The feature name matches regardless of its case.
        assertEquals(epic.mychart.android.library.springboard.BaseFeatureType.MESSAGES_LIST, DeepLinkManager.pendingDeepLink.getFeatureType());
        // A copy of the pending link is equal to the original.
        assertEquals(DeepLinkManager.pendingDeepLink, DeepLinkManager.pendingDeepLink.copy());
    }
}
