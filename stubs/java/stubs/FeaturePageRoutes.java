/*
 * Part of the stand-in for the patient portal's server (see StubServer): the web pages of the
 * features that the app shows in a web view (scheduling, eCheck-In, marking a health reminder's
 * topic complete, an assigned questionnaire, the health summary, medications, billing accounts, the
 * account's pages: personal information, personalizing, verifications, family access, linked
 * accounts, and the page that opens a deep link).
 * Each page names the patient whose record it shows: the "wprid" parameter's, or else the
 * patient of the "X-Epic-PatientID" / "X-Epic-PatientIndex" header (the user's own record without
 * one); a patient the user has no access to, or an unknown provider, is refused. Data:
 * stubs/data/patients.json, stubs/data/scheduling.json (providers).
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class FeaturePageRoutes {
    private FeaturePageRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("GET", "(scheduling|echeckin|healthadvisories/markcomplete|questionnaire|healthsummary|medications|medslist|accounts|personalinformation"
                + "|personalize|verification/(?:contact|email|mobile)|familyaccess|community/manage|deeplink)",
                FeaturePageRoutes::page));
    }

    private static Response page(Request request) {
        Map<String, String> query = request.query();
        String patientId = request.patientId();
        JsonObject patient = request.data().get("patients").getAsJsonObject().getAsJsonObject(patientId);
        StringBuilder body = new StringBuilder("<h1>").append(request.group(1)).append("</h1><p>")
                .append(LoginRoutes.escape(patient.get("name").getAsString())).append("</p>");
        String providerId = query.get("providerId");
        if (providerId != null) {
            JsonElement provider = request.data().get("scheduling").getAsJsonObject().getAsJsonObject("providers").get(providerId);
            if (provider == null) {
                throw new Request.Refused(404, "no provider " + providerId);
            }
            body.append("<p>").append(LoginRoutes.escape(provider.getAsJsonObject().get("name").getAsString())).append("</p>");
        }
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            if (!parameter.getKey().equals("wprid") && !parameter.getKey().equals("providerId")) {
                body.append("<p>").append(LoginRoutes.escape(parameter.getKey() + ": " + parameter.getValue())).append("</p>");
            }
        }
        return Response.html("<html><body>" + body + "</body></html>");
    }
}
