package epic.mychart.android.library.medications;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.utilities.SessionStore;

/**
 * The medications screen where the server has no mobile medications list: the portal's
 * medications page of the person shown.
 */
public final class MedicationsFragmentFactory {
    /**
     * Holds only a static factory and is never instantiated.
     */
    private MedicationsFragmentFactory() {
    }

    /**
     * @return null without a logged-in user
     */
    public static Fragment createFragment() {
        // No fragment can be built without a logged-in user, so callers must handle the null.
        UserContext userContext = SessionStore.getUserContext();
        if (userContext == null) {
            return null;
        }
        // "medications" names the portal page to load, for the patient of the current session.
        MyChartWebArgs args = new MyChartWebArgs(userContext, SessionStore.getPatientContext(), "medications", null);
        return MyChartWebViewFragment.newInstance(args, new MedicationsWebManager(), null, MyChartWebViewFragment.ButtonStyle.NONE);
    }
}
