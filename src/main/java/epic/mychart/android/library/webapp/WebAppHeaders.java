package epic.mychart.android.library.webapp;

import java.util.HashMap;
import java.util.Map;

import epic.mychart.android.library.utilities.TokenUtil;

/**
 * The headers that a web page of the portal is loaded with: the session's ticket and the patient
 * whose record the page shows.
 */
public final class WebAppHeaders {
    private WebAppHeaders() {
    }

    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        String token = TokenUtil.getMyChartToken();
        // Without a session ticket neither header is sent, and the patient header goes with it.
        if (token != null) {
            // A ticket "T" gives "MyChart T".
            headers.put("Authorization", "MyChart " + token);
            headers.put("X-Epic-PatientIndex", String.valueOf(WebAppContextManager.getPatientIndex()));
        }
        return headers;
    }
}
