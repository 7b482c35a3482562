/*
 * Part of the stand-in for the patient portal's server (see StubServer): a patient's COVID-19
 * status, barcodes and health cards, the registry query and sync from linked organizations, and
 * dose reconciliation, from stubs/data/covid.json.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The COVID-19 services below "api_2021/{PatientIndex}/covid/". A patient's record holds the doses
 * on it ("doses", those another source reported marked "reported" until the patient reconciles
 * them), the doses that only linked organizations or the registry ("REGISTRY") know ("elsewhere"),
 * and the tests. Everything the app reads is computed from these and the day's date.
 */
final class CovidRoutes {
    private static final String PATH = "api_2021/(\\d+)/covid/";

    private CovidRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("POST", PATH + "status", request -> Response.json(status(request, record(request)))));
        server.add(new Route("POST", PATH + "queryandsync", CovidRoutes::queryAndSync));
        server.add(new Route("POST", PATH + "registryquery", CovidRoutes::registryQuery));
        server.add(new Route("POST", PATH + "reconcile", CovidRoutes::reconcile));
        server.add(new Route("POST", PATH + "barcodes", CovidRoutes::barcodes));
        server.add(new Route("POST", PATH + "healthcards", CovidRoutes::healthCards));
    }

    private static JsonObject covid(Request request) {
        return request.data().get("covid").getAsJsonObject();
    }

    private static String patientId(Request request) {
        return request.data().patientAt(request.userId(), request.group(1));
    }

    /**
     * The record of the path's patient; 404 when the patient has none.
     */
    private static JsonObject record(Request request) {
        JsonElement record = covid(request).getAsJsonObject("patients").get(patientId(request));
        if (record == null) {
            throw new Request.Refused(404, "no COVID-19 record");
        }
        return record.getAsJsonObject();
    }

    private static JsonObject query(JsonObject record) {
        if (!record.has("query")) {
            JsonObject query = new JsonObject();
            query.addProperty("status", "NotStarted");
            record.add("query", query);
        }
        return record.getAsJsonObject("query");
    }

    // The status -------------------------------------------------------------------------------

    static JsonObject status(Request request, JsonObject record) {
        JsonObject covid = covid(request);
        String orgId = request.orgId();
        List<JsonObject> doses = sorted(record.getAsJsonArray("doses"), "date", false);
        int required = record.get("dosesRequired").getAsInt();
        String vaccineStatus = doses.isEmpty() ? "NotStarted" : doses.size() < required ? "InProgress" : "Completed";
        Set<String> others = new LinkedHashSet<>();

        JsonObject status = new JsonObject();
        status.add("OrganizationInfo", organization(covid, orgId, orgId));
        status.add("VaccineStatusOrganizationInfo", organization(covid, orgId, orgId));
        status.addProperty("VaccineStatus", vaccineStatus);
        status.addProperty("VaccineDosesRequired", required);
        status.addProperty("VaccineDosesAdministered", doses.size());
        JsonArray vaccines = new JsonArray();
        boolean anyReconciled = false;
        boolean anyReported = false;
        for (int i = 0; i < doses.size(); i++) {
            JsonObject dose = doses.get(i);
            boolean reported = dose.has("reported") && dose.get("reported").getAsBoolean();
            anyReconciled |= !reported;
            anyReported |= reported;
            JsonObject vaccine = new JsonObject();
            vaccine.addProperty("URI", StubData.text(dose, "uri"));
            vaccine.addProperty("DoseNumber", i + 1);
            vaccine.addProperty("AdministrationDate", StubData.text(dose, "date"));
            vaccine.addProperty("Name", StubData.text(dose, "name"));
            vaccine.addProperty("Manufacturer", StubData.text(dose, "manufacturer"));
            vaccine.addProperty("LotNumber", StubData.text(dose, "lot"));
            vaccine.addProperty("Location", StubData.text(dose, "location"));
            vaccine.addProperty("GivenBy", StubData.text(dose, "givenBy"));
            vaccine.addProperty("IsReconciled", !reported);
            vaccine.addProperty("CanBeReconciled", reported);
            vaccine.addProperty("HasJustBeenAdded", reported);
            vaccine.addProperty("IsHealthWalletSupported", !reported);
            vaccines.add(vaccine);
            others.add(StubData.text(dose, "organization"));
        }
        status.add("AdministeredVaccines", vaccines);
        if (!doses.isEmpty()) {
            LocalDate last = LocalDate.parse(StubData.text(doses.get(doses.size() - 1), "date"));
            if (doses.size() < required) {
                status.addProperty("NextVaccineDueDate", last.plusDays(record.get("doseIntervalDays").getAsInt()).toString());
            }
            status.addProperty("ShowVaccineGreenLight", "Completed".equals(vaccineStatus) && !last.plusDays(14).isAfter(LocalDate.now()));
        }
        status.addProperty("VaccinationHealthCardAvailable", anyReconciled);
        status.addProperty("VaccinationHealthCardBanner", anyReported ? "UnreconciledDoses" : "NoBanner");
        status.addProperty("CanReconcileDirectly", true);
        status.addProperty("HasPendingPatientUpdate", record.has("pendingUpdate") && record.get("pendingUpdate").getAsBoolean());
        if (record.has("questionnaire")) {
            status.addProperty("VaccineQuestionnaireEpicHttp", StubData.text(record, "questionnaire"));
        }

        JsonArray results = new JsonArray();
        boolean anyConclusive = false;
        for (JsonObject test : sorted(record.getAsJsonArray("tests"), "collected", true)) {
            String result = StubData.text(test, "status");
            boolean conclusive = "Detected".equals(result) || "NotDetected".equals(result);
            anyConclusive |= conclusive;
            JsonObject item = new JsonObject();
            item.addProperty("Id", StubData.text(test, "id"));
            item.addProperty("Name", StubData.text(test, "name"));
            item.addProperty("Status", result);
            item.addProperty("CollectInstISO", StubData.text(test, "collected"));
            item.addProperty("HasCollectTime", true);
            item.addProperty("OrderingProviderName", StubData.text(test, "orderingProvider"));
            item.addProperty("ResultingLabName", StubData.text(test, "lab"));
            item.addProperty("IsHealthWalletSupported", conclusive);
            item.add("OrganizationInfo", organization(covid, StubData.text(test, "organization"), orgId));
            if (test.has("resulted")) {
                LocalDateTime resulted = LocalDateTime.parse(StubData.text(test, "resulted"));
                item.addProperty("ResultingInstISO", StubData.text(test, "resulted"));
                item.addProperty("HasResultingTime", true);
                item.addProperty("ResultDate", resulted.toLocalDate().toString());
                item.addProperty("StatusHoursAgo", String.valueOf(Duration.between(resulted, LocalDateTime.now()).toHours()));
            }
            results.add(item);
            others.add(StubData.text(test, "organization"));
        }
        status.add("SupportingTestResults", results);
        status.addProperty("TestingStatus", results.size() == 0 ? "Unknown" : results.get(0).getAsJsonObject().get("Status").getAsString());
        status.addProperty("TestResultHealthCardAvailable", anyConclusive);

        JsonObject query = query(record);
        boolean canShowBanner = !("Completed".equals(vaccineStatus) && "NotStarted".equals(StubData.text(query, "status")));
        JsonObject queryInfo = new JsonObject();
        queryInfo.addProperty("CanQueryRegistry", true);
        queryInfo.addProperty("CanShowQueryBanner", canShowBanner);
        queryInfo.addProperty("RegistryQueryStatus", StubData.text(query, "status"));
        status.add("QueryInfo", queryInfo);
        status.add("QueryAndSyncInfo", queryAndSyncInfo(covid, record, orgId, canShowBanner));
        JsonArray syncEnabled = new JsonArray();
        boolean anySyncDisabled = false;
        for (String id : covid.getAsJsonObject("organizations").keySet()) {
            if (id.equals(orgId)) {
                continue;
            }
            if (syncEnabled(covid, id)) {
                syncEnabled.add(syncOrganization(covid, record, id, orgId));
            } else {
                anySyncDisabled = true;
            }
        }
        status.add("VaccineSyncEnabledOrganizations", syncEnabled);
        status.addProperty("HasVaccineSyncDisabledOrganizations", anySyncDisabled);

        others.remove(orgId);
        others.remove("REGISTRY");
        JsonArray organizations = new JsonArray();
        for (String id : others) {
            organizations.add(organization(covid, id, orgId));
        }
        status.add("Organizations", organizations);
        JsonObject patient = request.data().get("patients").getAsJsonObject().getAsJsonObject(patientId(request));
        status.addProperty("PatientDisplayName", StubData.text(patient, "name"));
        status.addProperty("PatientDOB", StubData.text(patient, "birthDate"));
        return status;
    }

    private static JsonObject queryAndSyncInfo(JsonObject covid, JsonObject record, String orgId, boolean canShowBanner) {
        JsonObject query = query(record);
        JsonObject info = new JsonObject();
        info.addProperty("CanQueryRegistry", true);
        boolean canSync = false;
        for (String id : covid.getAsJsonObject("organizations").keySet()) {
            canSync |= !id.equals(orgId) && syncEnabled(covid, id);
        }
        info.addProperty("CanSyncH2GVaccines", canSync);
        info.addProperty("CanShowUpdateBanner", canShowBanner);
        info.addProperty("QueryAndSyncStatus", StubData.text(query, "status"));
        info.addProperty("QueryAndSyncTimedOut", false);
        JsonArray queried = new JsonArray();
        if (query.has("queried")) {
            for (JsonElement id : query.getAsJsonArray("queried")) {
                queried.add(syncOrganization(covid, record, id.getAsString(), orgId));
            }
        }
        info.add("LastQueriedOrganizations", queried);
        info.addProperty("LastQueryHadUnsupportedOrgs", query.has("unsupported") && query.get("unsupported").getAsBoolean());
        info.addProperty("LastQueryIncludedRegistries", query.has("registry") && query.get("registry").getAsBoolean());
        return info;
    }

    // Query, sync and reconciliation -----------------------------------------------------------

    /**
     * A request to the clinic to update the record, or a query of the registry and a sync from the
     * linked organizations: started when asked for and not running, then followed until it has
     * moved the doses those sources hold onto the record.
     */
    private static Response queryAndSync(Request request) throws IOException {
        JsonObject body = request.json();
        JsonObject record = record(request);
        if (flag(body, "SubmitUpdateRequest")) {
            record.addProperty("pendingUpdate", true);
        } else {
            boolean registry = flag(body, "QueryRegistry");
            if (!registry && !flag(body, "SyncH2GVaccines")) {
                throw new Request.Refused(400, "neither a query nor a sync");
            }
            List<String> sources = new ArrayList<>();
            if (body.has("SyncOrganizationIDs")) {
                for (JsonElement id : body.getAsJsonArray("SyncOrganizationIDs")) {
                    sources.add(id.getAsString());
                }
            }
            run(request, record, sources, registry, flag(body, "StartQuery"), flag(body, "HasSyncDisabledOrganizations"));
        }
        JsonObject answer = new JsonObject();
        answer.add("QueryAndSyncInfo", queryAndSyncInfo(covid(request), record, request.orgId(), true));
        return Response.json(answer);
    }

    /**
     * The same for servers without sync: the registry alone, started by any call that finds no
     * query running.
     */
    private static Response registryQuery(Request request) throws IOException {
        JsonObject record = record(request);
        if (flag(request.json(), "SubmitUpdateRequest")) {
            record.addProperty("pendingUpdate", true);
        } else {
            run(request, record, new ArrayList<>(), true, true, false);
        }
        JsonObject info = new JsonObject();
        info.addProperty("CanQueryRegistry", true);
        info.addProperty("CanShowQueryBanner", true);
        info.addProperty("RegistryQueryStatus", StubData.text(query(record), "status"));
        JsonObject answer = new JsonObject();
        answer.add("QueryInfo", info);
        return Response.json(answer);
    }

    private static void run(Request request, JsonObject record, List<String> organizations, boolean registry, boolean start,
                            boolean unsupported) {
        JsonObject query = query(record);
        if (!"InProgress".equals(StubData.text(query, "status"))) {
            if (start) {
                JsonArray queried = new JsonArray();
                organizations.forEach(queried::add);
                query.addProperty("status", "InProgress");
                query.addProperty("pollsLeft", covid(request).get("pollsToComplete").getAsInt());
                query.add("queried", queried);
                query.addProperty("registry", registry);
                query.addProperty("unsupported", unsupported);
            }
            return;
        }
        int left = query.get("pollsLeft").getAsInt() - 1;
        query.addProperty("pollsLeft", left);
        if (left > 0) {
            return;
        }
        List<String> sources = new ArrayList<>();
        query.getAsJsonArray("queried").forEach(id -> sources.add(id.getAsString()));
        if (query.get("registry").getAsBoolean()) {
            sources.add("REGISTRY");
        }
        JsonArray elsewhere = record.getAsJsonArray("elsewhere");
        int found = 0;
        for (int i = elsewhere.size() - 1; i >= 0; i--) {
            JsonObject dose = elsewhere.get(i).getAsJsonObject();
            if (sources.contains(StubData.text(dose, "organization"))) {
                dose.addProperty("reported", true);
                record.getAsJsonArray("doses").add(dose);
                elsewhere.remove(i);
                found++;
            }
        }
        query.addProperty("status", found > 0 ? "CompleteNewData" : "CompleteNoData");
    }

    /**
     * Adds a reported dose to the record for good (Accept) or takes it off (Discard).
     */
    private static Response reconcile(Request request) throws IOException {
        JsonObject action = request.json().getAsJsonObject("Request");
        JsonObject record = record(request);
        JsonArray doses = record.getAsJsonArray("doses");
        for (int i = 0; i < doses.size(); i++) {
            JsonObject dose = doses.get(i).getAsJsonObject();
            if (!StubData.text(dose, "uri").equals(StubData.text(action, "URI"))) {
                continue;
            }
            if (!dose.has("reported") || !dose.get("reported").getAsBoolean()) {
                throw new Request.Refused(409, "dose already on the record");
            }
            switch (StubData.text(action, "Action")) {
                case "Accept":
                    dose.remove("reported");
                    break;
                case "Discard":
                    doses.remove(i);
                    break;
                default:
                    throw new Request.Refused(400, "unknown action");
            }
            JsonObject answer = new JsonObject();
            answer.add("NewCovidStatus", status(request, record));
            answer.addProperty("ReconStatus", "Success");
            return Response.json(answer);
        }
        throw new Request.Refused(404, "no dose " + StubData.text(action, "URI"));
    }

    // Barcodes and health cards ----------------------------------------------------------------

    /**
     * A barcode image of the doses on the record since the oldest date asked, and one of the
     * conclusive tests since the test date asked.
     */
    private static Response barcodes(Request request) throws IOException {
        JsonObject body = request.json();
        JsonObject record = record(request);
        String patient = patientId(request);
        JsonObject answer = new JsonObject();
        JsonArray vaccineBarcodes = new JsonArray();
        if (flag(body, "IncludeVaccines")) {
            vaccineBarcodes.add(bytes(barcode(patient + "|" + String.join("|", doses(record, StubData.text(body, "OldestVaccineDate"))))));
        }
        answer.add("VaccineBarcodes", vaccineBarcodes);
        JsonArray testBarcodes = new JsonArray();
        if (flag(body, "IncludeTestResults")) {
            testBarcodes.add(bytes(barcode(patient + "|" + String.join("|", tests(record, StubData.text(body, "TestResultsDate"))))));
        }
        answer.add("TestResultsBarcodes", testBarcodes);
        if (flag(body, "IncludeLearnMoreLink")) {
            JsonObject link = new JsonObject();
            link.addProperty("Name", "About your health card");
            link.addProperty("URL", request.server().getBaseUrl() + request.orgId() + "/covid/healthcard");
            answer.add("LearnMoreLink", link);
        }
        return Response.json(answer);
    }

    /**
     * The health cards as one verifiable credential (a token of header, payload and no signature).
     */
    private static Response healthCards(Request request) throws IOException {
        JsonObject body = request.json();
        JsonObject record = record(request);
        JsonObject payload = new JsonObject();
        payload.addProperty("iss", request.server().getBaseUrl() + request.orgId());
        payload.addProperty("sub", patientId(request));
        JsonArray entries = new JsonArray();
        if (flag(body, "IncludeVaccines")) {
            doses(record, StubData.text(body, "OldestVaccineDate")).forEach(entries::add);
        }
        if (flag(body, "IncludeTestResults")) {
            tests(record, StubData.text(body, "TestResultsDate")).forEach(entries::add);
        }
        if (entries.size() == 0) {
            throw new Request.Refused(404, "nothing for a health card");
        }
        payload.add("entries", entries);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // The header says "alg" is "none", the signature part after the last dot is empty, and the
        // payload is plain JSON holding "iss", "sub" and a flat list of entry strings. A SMART
        // Health Card's token is instead signed with ES256 over a DEFLATE-compressed payload whose
        // "vc" claim holds a FHIR bundle.
        String token = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        JsonObject cards = new JsonObject();
        JsonArray credentials = new JsonArray();
        credentials.add(token);
        cards.add("verifiableCredential", credentials);
        JsonObject answer = new JsonObject();
        answer.addProperty("JsonWrappedHealthCards", cards.toString());
        return Response.json(answer);
    }

    private static List<String> doses(JsonObject record, String since) {
        List<String> doses = new ArrayList<>();
        for (JsonObject dose : sorted(record.getAsJsonArray("doses"), "date", false)) {
            if (!dose.has("reported") && (since.isEmpty() || StubData.text(dose, "date").compareTo(since) >= 0)) {
                doses.add(StubData.text(dose, "uri") + ":" + StubData.text(dose, "date"));
            }
        }
        return doses;
    }

    private static List<String> tests(JsonObject record, String since) {
        List<String> tests = new ArrayList<>();
        for (JsonObject test : sorted(record.getAsJsonArray("tests"), "collected", false)) {
            String status = StubData.text(test, "status");
            if (("Detected".equals(status) || "NotDetected".equals(status)) && StubData.text(test, "resulted").compareTo(since) >= 0) {
                tests.add(StubData.text(test, "id") + ":" + status);
            }
        }
        return tests;
    }

    /**
     * A PNG whose square grid of black and white modules spells the text's bits.
     */
    private static byte[] barcode(String text) throws IOException {
        byte[] bits = text.getBytes(StandardCharsets.UTF_8);
        int side = (int) Math.ceil(Math.sqrt(bits.length * 8.0));
        int scale = 4;
        BufferedImage image = new BufferedImage(side * scale, side * scale, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < side * side; i++) {
            boolean on = i < bits.length * 8 && (bits[i / 8] >> (7 - i % 8) & 1) == 1;
            for (int y = 0; y < scale; y++) {
                for (int x = 0; x < scale; x++) {
                    image.setRGB(i % side * scale + x, i / side * scale + y, on ? 0x000000 : 0xFFFFFF);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JsonArray bytes(byte[] data) {
        JsonArray array = new JsonArray();
        for (byte b : data) {
            array.add(b);
        }
        return array;
    }

    // Helpers ----------------------------------------------------------------------------------

    /**
     * An organization as the app reads it; external unless it is the one asked.
     */
    private static JsonObject organization(JsonObject covid, String id, String orgId) {
        JsonObject organization = new JsonObject();
        JsonElement known = covid.getAsJsonObject("organizations").get(id);
        organization.addProperty("OrganizationID", id);
        organization.addProperty("OrganizationName", known == null ? id : StubData.text(known.getAsJsonObject(), "name"));
        organization.addProperty("IsExternal", !id.equals(orgId));
        organization.addProperty("LinkType", id.equals(orgId) ? 0 : 1);
        return organization;
    }

    private static boolean syncEnabled(JsonObject covid, String id) {
        return covid.getAsJsonObject("organizations").getAsJsonObject(id).get("syncEnabled").getAsBoolean();
    }

    private static JsonObject syncOrganization(JsonObject covid, JsonObject record, String id, String orgId) {
        JsonObject organization = organization(covid, id, orgId);
        boolean unreconciled = false;
        for (JsonElement dose : record.getAsJsonArray("doses")) {
            JsonObject d = dose.getAsJsonObject();
            unreconciled |= d.has("reported") && id.equals(StubData.text(d, "organization"));
        }
        organization.addProperty("HasUnreconciledVaccinations", unreconciled);
        return organization;
    }

    private static List<JsonObject> sorted(JsonArray items, String key, boolean newestFirst) {
        List<JsonObject> list = new ArrayList<>();
        items.forEach(item -> list.add(item.getAsJsonObject()));
        list.sort((a, b) -> newestFirst ? StubData.text(b, key).compareTo(StubData.text(a, key)) : StubData.text(a, key).compareTo(StubData.text(b, key)));
        return list;
    }

    private static boolean flag(JsonObject body, String name) {
        return body.has(name) && body.get(name).getAsBoolean();
    }
}
