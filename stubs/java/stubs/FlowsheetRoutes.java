/*
 * Part of the stand-in for the patient portal's server (see StubServer): Track My Health, the
 * flowsheets that a patient tracks with their rows, groups and readings. Data:
 * stubs/data/flowsheets.json, the rows by id and each patient's flowsheets by patient id.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

final class FlowsheetRoutes {
    private FlowsheetRoutes() {
    }

    static void add(StubServer server) {
        // The flowsheets of the patient that the X-Epic-PatientIndex header names, if the patient
        // may use Track My Health.
        server.add(new Route("GET", "api_2010/flowsheets", request -> {
            String patientId = request.data().patientAt(request.userId(), request.header("X-Epic-PatientIndex"));
            JsonArray points = request.data().get("patients").getAsJsonObject().getAsJsonObject(patientId).getAsJsonArray("securityPoints");
            if (!points.contains(new JsonPrimitive("PTENTDFLSH"))) {
                throw new Request.Refused(403, "no Track My Health for " + patientId);
            }
            JsonObject data = request.data().get("flowsheets").getAsJsonObject();
            JsonElement flowsheets = data.getAsJsonObject("patients").get(patientId);
            StringBuilder xml = new StringBuilder("<Flowsheets>");
            for (JsonElement element : flowsheets == null ? new JsonArray() : flowsheets.getAsJsonArray()) {
                xml.append(flowsheet(element.getAsJsonObject(), data.getAsJsonObject("rows")));
            }
            return Response.xml(xml.append("</Flowsheets>").toString());
        }));
    }

    private static String flowsheet(JsonObject flowsheet, JsonObject rows) {
        StringBuilder xml = new StringBuilder("<Flowsheet>").append(element("ID", flowsheet.get("id"))).append(element("Name", flowsheet.get("name")));
        StringBuilder groups = new StringBuilder("<RowGroups>");
        xml.append("<Rows>");
        for (JsonElement group : flowsheet.getAsJsonArray("groups")) {
            groups.append("<FlowsheetRowGroup>").append(element("ID", group.getAsJsonObject().get("id")))
                    .append(element("Name", group.getAsJsonObject().get("name"))).append("<RowIDs>");
            for (JsonElement rowId : group.getAsJsonObject().getAsJsonArray("rows")) {
                groups.append(element("string", rowId));
                xml.append("<FlowsheetRow>").append(element("ID", rowId));
                for (Map.Entry<String, JsonElement> field : rows.getAsJsonObject(rowId.getAsString()).entrySet()) {
                    xml.append(element(Character.toUpperCase(field.getKey().charAt(0)) + field.getKey().substring(1), field.getValue()));
                }
                xml.append("</FlowsheetRow>");
            }
            groups.append("</RowIDs></FlowsheetRowGroup>");
        }
        xml.append("</Rows>").append(groups).append("</RowGroups><Readings>");
        for (JsonElement reading : flowsheet.getAsJsonArray("readings")) {
            JsonObject r = reading.getAsJsonObject();
            xml.append("<FlowsheetReading>").append(element("RowID", r.get("row"))).append(element("Date", r.get("date")))
                    .append(element("Value", r.get("value"))).append("</FlowsheetReading>");
        }
        return xml.append("</Readings></Flowsheet>").toString();
    }

    private static String element(String name, JsonElement value) {
        return value == null ? "" : "<" + name + ">" + LoginRoutes.escape(value.getAsString()) + "</" + name + ">";
    }
}
