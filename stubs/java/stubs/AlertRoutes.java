/*
 * Part of the stand-in for the patient portal's server (see StubServer): the alerts of a patient's
 * record, such as a bill to pay. Data: stubs/data/alerts.json, by patient id.
 */
package stubs;

import com.google.gson.JsonElement;

final class AlertRoutes {
    private AlertRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("GET", "api_2010/alerts", request -> {
            String index = request.header("X-Epic-PatientIndex");
            String patient = request.data().patientAt(request.userId(), index);
            int position = request.data().patientIds(request.userId()).indexOf(patient);
            StringBuilder xml = new StringBuilder("<Alerts>");
            JsonElement alerts = request.data().get("alerts").getAsJsonObject().get(patient);
            if (alerts != null) {
                for (JsonElement alert : alerts.getAsJsonArray()) {
                    xml.append("<Alert><Type>").append(LoginRoutes.escape(alert.getAsJsonObject().get("type").getAsString()))
                            .append("</Type><Message>").append(LoginRoutes.escape(alert.getAsJsonObject().get("message").getAsString()))
                            .append("</Message><PatientIndex>").append(position).append("</PatientIndex></Alert>");
                }
            }
            return Response.xml(xml.append("</Alerts>").toString());
        }));
    }
}
