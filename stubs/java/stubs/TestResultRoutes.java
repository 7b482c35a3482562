/*
 * Part of the stand-in for the patient portal's server (see StubServer): the test result detail
 * services. Version 2011 gets a result's TestDetail by id; version 2017 takes a
 * GetTestDetailsRequest (the id, plain or the encrypted order id, and the organization asked) and
 * wraps the TestDetail's XML in its DetailXml element, empty when the organization asked is not the
 * one the result comes from. A scan's file is got below its result. Data: stubs/data/results.json,
 * the results by id, each of one patient's record.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class TestResultRoutes {
    private TestResultRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("GET", "api_2011/testDetail/([^/]+)", request ->
                Response.xml(testDetail(request, resultId(request, request.group(1), false)))));
        server.add(new Route("POST", "api_2017/testDetail", request -> {
            String body = request.body();
            String id = resultId(request, LoginRoutes.field(body, "TestDetailID"), Boolean.parseBoolean(LoginRoutes.field(body, "IsTestDetailIDEncrypted")));
            String asked = LoginRoutes.field(body, "OrganizationID");
            boolean fromAsked = !Boolean.parseBoolean(LoginRoutes.field(body, "IsExternal")) || asked.equals(result(request, id).get("organization").getAsString());
            String detail = fromAsked ? testDetail(request, id) : "";
            return Response.xml("<GetTestDetailsResponse><DetailXml>" + LoginRoutes.escape(detail) + "</DetailXml></GetTestDetailsResponse>");
        }));
        server.add(new Route("GET", "api_2011/testDetail/([^/]+)/scan/([^/]+)", request -> {
            for (JsonElement scan : result(request, resultId(request, request.group(1), false)).getAsJsonArray("scans")) {
                JsonObject s = scan.getAsJsonObject();
                if (s.get("id").getAsString().equals(request.group(2))) {
                    return Response.xml("<TestScan>" + element("ID", s, "id") + element("Name", s, "name") + element("FileName", s, "fileName")
                            + element("ContentType", s, "contentType") + element("Data", s, "data") + "</TestScan>");
                }
            }
            throw new Request.Refused(404, "no scan " + request.group(2));
        }));
    }

    /**
     * The id of the result of the id (or of the encrypted order id) on the record that the
     * request's patient index names; refused with 500, as the server fails on it, when there is none.
     */
    private static String resultId(Request request, String id, boolean encrypted) {
        String patient = request.data().patientAt(request.userId(), request.header("X-Epic-PatientIndex"));
        for (Map.Entry<String, JsonElement> entry : request.data().get("results").getAsJsonObject().entrySet()) {
            JsonObject result = entry.getValue().getAsJsonObject();
            String key = encrypted ? result.get("encryptedOrderId").getAsString() : entry.getKey();
            if (key.equals(id) && result.get("patient").getAsString().equals(patient)) {
                return entry.getKey();
            }
        }
        throw new Request.Refused(500, "no result " + id);
    }

    private static JsonObject result(Request request, String id) {
        return request.data().get("results").getAsJsonObject().getAsJsonObject(id);
    }

    private static String testDetail(Request request, String id) {
        JsonObject result = result(request, id);
        String organization = result.get("organization").getAsString();
        boolean external = !organization.equals(request.orgId());
        JsonObject orgData = request.data().get("organizations").getAsJsonObject().getAsJsonObject("organizations").getAsJsonObject(organization);
        StringBuilder xml = new StringBuilder("<TestDetail>")
                .append("<ID>").append(LoginRoutes.escape(id)).append("</ID>").append(element("Name", result, "name"))
                .append(element("ResultDate", result, "date")).append(element("IsDateOnly", result, "dateOnly"))
                .append(element("EncryptedOrderID", result, "encryptedOrderId")).append(element("IsWebDetailEnabled", result, "webDetail"))
                .append("<Organization><OrganizationID>").append(organization).append("</OrganizationID><OrganizationName>")
                .append(LoginRoutes.escape(orgData.get("name").getAsString())).append("</OrganizationName><IsExternal>").append(external)
                .append("</IsExternal><LinkType>").append(external ? 1 : 0).append("</LinkType></Organization><Components>");
        for (JsonElement component : result.getAsJsonArray("components")) {
            JsonObject c = component.getAsJsonObject();
            xml.append("<Component>").append(element("Name", c, "name")).append(element("Value", c, "value")).append(element("Units", c, "units"))
                    .append(element("ReferenceRange", c, "range")).append(element("IsAbnormal", c, "abnormal")).append(element("Group", c, "group"))
                    .append("</Component>");
        }
        xml.append("</Components>").append(element("Narrative", result, "narrative")).append(element("Impression", result, "impression")).append("<Scans>");
        for (JsonElement scan : result.getAsJsonArray("scans")) {
            xml.append("<TestScan>").append(element("ID", scan.getAsJsonObject(), "id")).append(element("Name", scan.getAsJsonObject(), "name")).append("</TestScan>");
        }
        return xml.append("</Scans></TestDetail>").toString();
    }

    private static String element(String name, JsonObject object, String field) {
        return "<" + name + ">" + LoginRoutes.escape(object.get(field).getAsString()) + "</" + name + ">";
    }
}
