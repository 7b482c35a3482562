/*
 * Part of the stand-in for the patient portal's server (see StubServer): a record's Google Fit
 * links and the readings that linked devices send, which go into the record's flowsheets. Data:
 * stubs/data/googlefit.json (the links of each patient, by device) and flowsheets.json.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

/**
 * The JSON services below "api_2019/googlefit/", for the patient of the X-Epic-PatientIndex header.
 */
final class GoogleFitRoutes {
    private static final DateTimeFormatter READING_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm").withZone(ZoneId.systemDefault());

    private GoogleFitRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("POST", "api_2019/googlefit/info", request -> {
            String patient = patient(request);
            String device = request.json().get("DeviceID").getAsString();
            JsonObject links = links(request, patient);
            JsonObject info = new JsonObject();
            info.addProperty("Linked", links.has(device));
            info.addProperty("Connected", links.has(device));
            info.add("MaxSyncDays", request.data().get("googlefit").getAsJsonObject().get("maxSyncDays"));
            info.add("Rows", rows(request, patient));
            JsonArray others = new JsonArray();
            for (Map.Entry<String, JsonElement> link : links.entrySet()) {
                if (!link.getKey().equals(device)) {
                    JsonObject other = link.getValue().getAsJsonObject().deepCopy();
                    other.addProperty("DeviceID", link.getKey());
                    others.add(other);
                }
            }
            info.add("OtherConnections", others);
            return Response.json(info.toString());
        }));
        server.add(new Route("POST", "api_2019/googlefit/link", request -> {
            String device = request.json().get("DeviceID").getAsString();
            JsonObject link = new JsonObject();
            link.addProperty("LinkedID", UUID.randomUUID().toString());
            link.addProperty("Name", "Android device");
            link.addProperty("Description", "");
            link.addProperty("Platform", "Android");
            links(request, patient(request)).add(device, link);
            JsonObject answer = new JsonObject();
            answer.add("LinkedID", link.get("LinkedID"));
            return Response.json(answer.toString());
        }));
        server.add(new Route("POST", "api_2019/googlefit/unlink", request -> {
            if (links(request, patient(request)).remove(request.json().get("DeviceID").getAsString()) == null) {
                throw new Request.Refused(404, "no such link");
            }
            return Response.json("{}");
        }));
        server.add(new Route("POST", "api_2019/googlefit/readings", GoogleFitRoutes::readings));
    }

    /**
     * Adds the readings to the rows of the record's flowsheets, when the device's link is still
     * the one it names; else answers that it was disconnected.
     */
    private static Response readings(Request request) throws Exception {
        String patient = patient(request);
        JsonObject body = request.json();
        JsonElement link = links(request, patient).get(body.get("DeviceID").getAsString());
        JsonObject answer = new JsonObject();
        if (link == null || !link.getAsJsonObject().get("LinkedID").getAsString().equals(body.get("LinkedID").getAsString())) {
            answer.addProperty("Status", "Disconnected");
            return Response.json(answer.toString());
        }
        for (JsonElement element : body.getAsJsonArray("Readings")) {
            JsonObject reading = element.getAsJsonObject();
            String row = reading.get("RowID").getAsString();
            JsonObject flowsheet = flowsheetOf(request, patient, row);
            JsonObject stored = new JsonObject();
            stored.addProperty("row", row);
            stored.addProperty("date", READING_TIME.format(Instant.ofEpochMilli(reading.get("Time").getAsLong())));
            stored.addProperty("value", Double.parseDouble(reading.get("Value").getAsString()));
            flowsheet.getAsJsonArray("readings").add(stored);
        }
        answer.addProperty("Status", "Success");
        return Response.json(answer.toString());
    }

    private static String patient(Request request) {
        return request.data().patientAt(request.userId(), String.valueOf(request.header("X-Epic-PatientIndex")));
    }

    private static JsonObject links(Request request, String patient) {
        JsonObject all = request.data().get("googlefit").getAsJsonObject().getAsJsonObject("links");
        if (!all.has(patient)) {
            all.add(patient, new JsonObject());
        }
        return all.getAsJsonObject(patient);
    }

    private static JsonArray flowsheets(Request request, String patient) {
        JsonElement flowsheets = request.data().get("flowsheets").getAsJsonObject().getAsJsonObject("patients").get(patient);
        return flowsheets == null ? new JsonArray() : flowsheets.getAsJsonArray();
    }

    /**
     * The rows of the record's flowsheets that Google Fit readings can go to, with their names,
     * decimals and, for weight, unit.
     */
    private static JsonArray rows(Request request, String patient) {
        JsonObject rowData = request.data().get("flowsheets").getAsJsonObject().getAsJsonObject("rows");
        JsonArray rows = new JsonArray();
        for (JsonElement flowsheet : flowsheets(request, patient)) {
            for (JsonElement group : flowsheet.getAsJsonObject().getAsJsonArray("groups")) {
                for (JsonElement id : group.getAsJsonObject().getAsJsonArray("rows")) {
                    int rowId = id.getAsInt();
                    if (rowId >= 1001 && rowId <= 1005) {
                        JsonObject data = rowData.getAsJsonObject(id.getAsString());
                        JsonObject row = new JsonObject();
                        row.addProperty("ID", rowId);
                        row.add("Name", data.get("displayName"));
                        row.add("Decimals", data.get("decimals"));
                        if (rowId == 1001) {
                            row.add("Unit", data.get("unit"));
                        }
                        rows.add(row);
                    }
                }
            }
        }
        return rows;
    }

    private static JsonObject flowsheetOf(Request request, String patient, String row) {
        for (JsonElement flowsheet : flowsheets(request, patient)) {
            for (JsonElement group : flowsheet.getAsJsonObject().getAsJsonArray("groups")) {
                for (JsonElement id : group.getAsJsonObject().getAsJsonArray("rows")) {
                    if (id.getAsString().equals(row)) {
                        return flowsheet.getAsJsonObject();
                    }
                }
            }
        }
        throw new Request.Refused(404, "no row " + row + " on the record");
    }
}
