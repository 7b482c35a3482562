/*
 * Part of the stand-in for the patient portal's server (see StubServer): the care team services,
 * which list a patient's outpatient care team or an encounter's treatment team, keep the providers
 * that the patient hides, and give providers' bios. Data: stubs/data/careteam.json, the providers
 * by id and the patients' care teams by patient id.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class CareTeamRoutes {
    private CareTeamRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("POST", "api_2019/(\\d+)/CareTeam/GetCareTeam", request -> {
            JsonObject patient = patient(request, request.group(1));
            JsonObject answer = new JsonObject();
            JsonArray team = new JsonArray();
            if (request.json().has("EncounterCSN")) {
                for (JsonElement member : encounterTeam(patient, request.json().get("EncounterCSN").getAsString())) {
                    team.add(provider(request, member.getAsJsonObject()));
                }
                answer.add("TreatmentTeam", team);
            } else {
                for (JsonElement entry : careTeam(patient)) {
                    JsonObject provider = provider(request, entry.getAsJsonObject());
                    JsonObject organization = new JsonObject();
                    organization.addProperty("OrganizationID", request.orgId());
                    provider.add("Organization", organization);
                    team.add(provider);
                }
                answer.add("Providers", team);
            }
            return Response.json(answer.toString());
        }));
        server.add(new Route("POST", "api_2019/(\\d+)/CareTeam/UpdateProviderStatus", request -> {
            String status = request.json().get("Status").getAsString();
            if (!status.equals("Hidden") && !status.equals("NoStatus")) {
                throw new Request.Refused(400, "no status " + status);
            }
            JsonObject entry = null;
            for (JsonElement e : careTeam(patient(request, request.group(1)))) {
                if (e.getAsJsonObject().get("ProviderID").equals(request.json().get("ProviderID"))) {
                    entry = e.getAsJsonObject();
                }
            }
            if (entry == null) {
                throw new Request.Refused(404, "no such provider on the care team");
            }
            entry.addProperty("CareTeamStatus", status);
            return Response.json("{}");
        }));
        // Version 2017 knows the provider only; version 2019 adds the provider's role in the encounter.
        server.add(new Route("POST", "api_(2017|2019)/(\\d+)/CareTeam/GetProviderBio", request -> {
            JsonObject body = request.json();
            String patientId = request.data().patientAt(request.userId(), request.group(2));
            if (!body.has("PatientID") || !patientId.equals(body.get("PatientID").getAsString())) {
                throw new Request.Refused(404, "no such patient");
            }
            JsonObject details = new JsonObject();
            details.add("ProviderID", body.get("ProviderID"));
            if (body.has("EncounterCSN")) {
                for (JsonElement member : encounterTeam(patient(request, request.group(2)), body.get("EncounterCSN").getAsString())) {
                    if (member.getAsJsonObject().get("ProviderID").equals(body.get("ProviderID"))) {
                        details = member.getAsJsonObject();
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("Details", provider(request, details));
            return Response.json(answer.toString());
        }));
    }

    /**
     * The care team data of the patient that the path's index names; empty when there is none.
     */
    private static JsonObject patient(Request request, String index) {
        String patientId = request.data().patientAt(request.userId(), index);
        JsonElement patient = request.data().get("careteam").getAsJsonObject().getAsJsonObject("Patients").get(patientId);
        return patient == null ? new JsonObject() : patient.getAsJsonObject();
    }

    private static JsonArray careTeam(JsonObject patient) {
        return patient.has("CareTeam") ? patient.getAsJsonArray("CareTeam") : new JsonArray();
    }

    private static JsonArray encounterTeam(JsonObject patient, String encounterCsn) {
        JsonElement team = patient.has("Encounters") ? patient.getAsJsonObject("Encounters").get(encounterCsn) : null;
        if (team == null) {
            throw new Request.Refused(404, "no such encounter");
        }
        return team.getAsJsonArray();
    }

    /**
     * The provider's record with the fields of the patient's entry (status, role...) over it;
     * refused when the provider is unknown.
     */
    private static JsonObject provider(Request request, JsonObject entry) {
        JsonElement record = request.data().get("careteam").getAsJsonObject().getAsJsonObject("Providers").get(entry.get("ProviderID").getAsString());
        if (record == null) {
            throw new Request.Refused(404, "no such provider");
        }
        JsonObject provider = record.getAsJsonObject().deepCopy();
        entry.entrySet().forEach(field -> provider.add(field.getKey(), field.getValue()));
        return provider;
    }
}
