package epic.mychart.android.library.webapp;

import android.content.Context;

/**
 * Which patient the web pages of the session show.
 */
public final class WebAppContextManager {
    /**
     * -1, the user, until a patient is chosen.
     */
    private static int patientIndex = -1;

    private WebAppContextManager() {
    }

    /**
     * @param index the patient's place in the session's list; -1: the user
     */
    public static synchronized void setPatientIndex(Context context, int index) {
        // Synchronized with the getter, so a page loaded on another thread sees the latest choice.
        patientIndex = index;
    }

    public static synchronized int getPatientIndex() {
        return patientIndex;
    }
}
