/*
 * Part of the stand-in for the patient portal's server (see StubServer): the Now services, which
 * tell the patient's current encounter and its features, and count the new items of an encounter's
 * activities. Data: stubs/data/now.json, by patient id.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class NowRoutes {
    private NowRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("POST", "api_2018/(\\d+)/Now/GetCurrentContext", request -> {
            JsonObject encounter = encounter(request);
            JsonObject answer = new JsonObject();
            if (encounter != null) {
                boolean includeNonOriginal = request.json().has("IncludeNonOriginalFeatures") && request.json().get("IncludeNonOriginalFeatures").getAsBoolean();
                JsonObject shown = new JsonObject();
                shown.add("CSN", encounter.get("CSN"));
                shown.add("UCI", encounter.get("UCI"));
                JsonArray features = new JsonArray();
                for (JsonElement feature : encounter.getAsJsonArray("Features")) {
                    JsonElement original = feature.getAsJsonObject().get("Original");
                    if (includeNonOriginal || original == null || original.getAsBoolean()) {
                        features.add(feature);
                    }
                }
                shown.add("Features", features);
                answer.add("Encounter", shown);
            }
            return Response.json(answer.toString());
        }));
        server.add(new Route("POST", "api_2019/(\\d+)/Now/GetBadgeCount", request -> {
            JsonObject encounter = encounter(request);
            JsonObject body = request.json();
            if (encounter == null || !encounter.get("CSN").equals(body.get("NowEncounterCSN")) || !encounter.get("UCI").equals(body.get("NowEncounterUCI"))) {
                throw new Request.Refused(404, "no such encounter");
            }
            JsonElement count = body.has("Name") ? encounter.getAsJsonObject("Badges").get(body.get("Name").getAsString()) : null;
            return Response.json(Map.of("Count", count == null ? 0 : count.getAsInt()));
        }));
    }

    /**
     * The current encounter of the patient that the path's index names, or null when there is none.
     */
    private static JsonObject encounter(Request request) {
        String patientId = request.data().patientAt(request.userId(), request.group(1));
        JsonElement record = request.data().get("now").getAsJsonObject().get(patientId);
        return record == null ? null : record.getAsJsonObject().getAsJsonObject("Encounter");
    }
}
