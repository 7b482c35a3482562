/*
 * Part of the stand-in for the patient portal's server (see StubServer): restricted-access
 * tokens, which let a device open one patient's record for one purpose (type 2: the COVID-19
 * status before login) without the user's password. Data: stubs/data/restrictedaccess.json, its
 * "types" and the "tokens" that requests make.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * "api_2021/restrictedaccess/createtoken" and "removetoken" in the user's session, and "login"
 * with a token, which opens a session to the token's patient.
 */
final class RestrictedAccessRoutes {
    private static final String PATH = "api_2021/restrictedaccess/";

    private RestrictedAccessRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("POST", PATH + "createtoken", RestrictedAccessRoutes::create));
        server.add(new Route("POST", PATH + "removetoken", RestrictedAccessRoutes::remove));
        server.add(new Route("POST", PATH + "login", RestrictedAccessRoutes::login));
    }

    private static JsonObject data(Request request) {
        return request.data().get("restrictedaccess").getAsJsonObject();
    }

    private static JsonObject tokens(Request request) {
        return data(request).getAsJsonObject("tokens");
    }

    private static JsonObject type(Request request, JsonObject body) {
        JsonElement type = body.get("TokenType") == null ? null : data(request).getAsJsonObject("types").get(body.get("TokenType").getAsString());
        if (type == null) {
            throw new Request.Refused(400, "unknown token type");
        }
        return type.getAsJsonObject();
    }

    private static JsonObject patient(Request request, String id) {
        return request.data().get("patients").getAsJsonObject().getAsJsonObject(id);
    }

    private static JsonArray userPoints(Request request, String user) {
        return patient(request, request.data().patientIds(user).get(0)).getAsJsonArray("securityPoints");
    }

    private static boolean has(JsonArray values, String value) {
        for (JsonElement element : values) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A token of the type to the own record of the session's user, whose username the request
     * names, when the user has the type's security point (on that record, as a login gives them);
     * it replaces the earlier token of the user, type and device.
     */
    private static Response create(Request request) throws Exception {
        String user = request.userId();
        JsonObject body = request.json();
        JsonObject type = type(request, body);
        String username = body.has("Username") ? body.get("Username").getAsString() : "";
        if (!username.equals(user)) {
            throw new Request.Refused(403, "not the user of the session: " + username);
        }
        String patientId = request.data().patientIds(user).get(0);
        if (!has(userPoints(request, user), type.get("securityPoint").getAsString())) {
            throw new Request.Refused(403, "the patient may not use " + type.get("name").getAsString());
        }
        String device = body.has("DeviceID") ? body.get("DeviceID").getAsString() : "";
        for (Iterator<Map.Entry<String, JsonElement>> it = tokens(request).entrySet().iterator(); it.hasNext(); ) {
            JsonObject old = it.next().getValue().getAsJsonObject();
            if (old.get("user").getAsString().equals(user) && old.get("type").getAsString().equals(body.get("TokenType").getAsString())
                    && old.get("device").getAsString().equals(device)) {
                it.remove();
            }
        }
        long expires = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(type.get("lifetimeDays").getAsLong());
        JsonObject token = new JsonObject();
        token.addProperty("user", user);
        token.addProperty("patient", patientId);
        token.addProperty("type", body.get("TokenType").getAsString());
        token.addProperty("organization", request.orgId());
        token.addProperty("device", device);
        token.addProperty("expires", expires);
        String id = UUID.randomUUID().toString();
        tokens(request).add(id, token);
        JsonObject answer = new JsonObject();
        answer.addProperty("Token", id);
        answer.addProperty("Username", user);
        answer.addProperty("Expiration", expires);
        return Response.json(answer);
    }

    /**
     * Forgets a token of the session's user.
     */
    private static Response remove(Request request) throws Exception {
        String user = request.userId();
        JsonElement id = request.json().get("Token");
        JsonElement token = id == null ? null : tokens(request).get(id.getAsString());
        if (token == null || !token.getAsJsonObject().get("user").getAsString().equals(user)) {
            throw new Request.Refused(404, "no such token");
        }
        tokens(request).remove(id.getAsString());
        return Response.json(new JsonObject());
    }

    /**
     * A session to the token's patient, when the token is of the type, from this organization and
     * not expired, and the user still has the patient; the features it may use are the type's,
     * where the organization's server has features at all.
     */
    private static Response login(Request request) throws Exception {
        JsonObject body = request.json();
        JsonObject type = type(request, body);
        JsonElement id = body.get("Token");
        JsonElement found = id == null ? null : tokens(request).get(id.getAsString());
        JsonObject answer = new JsonObject();
        String status = "Success";
        JsonObject token = found == null ? null : found.getAsJsonObject();
        if (token == null || !token.get("type").getAsString().equals(body.get("TokenType").getAsString())) {
            status = "TokenNotFound";
        } else if (!token.get("organization").getAsString().equals(request.orgId())) {
            status = "WrongOrganization";
        } else if (token.get("expires").getAsLong() <= System.currentTimeMillis()) {
            status = "TokenExpired";
        } else if (!request.data().patientIds(token.get("user").getAsString()).contains(token.get("patient").getAsString())) {
            status = "AccessRemoved";
        }
        answer.addProperty("Status", status);
        if (!"Success".equals(status)) {
            return Response.json(answer);
        }
        String user = token.get("user").getAsString();
        String patientId = token.get("patient").getAsString();
        List<String> patients = request.data().patientIds(user);
        JsonObject patient = patient(request, patientId);
        answer.addProperty("Ticket", request.data().openSession(user));
        answer.addProperty("Username", user);
        answer.addProperty("PatientID", patientId);
        answer.addProperty("PatientIndex", patients.indexOf(patientId));
        answer.addProperty("Name", patient.get("name").getAsString());
        answer.addProperty("ColorIndex", patients.indexOf(patientId));
        answer.add("EnabledFeatures", userPoints(request, user));
        long features = request.data().get("organizations").getAsJsonObject().getAsJsonObject("organizations")
                .getAsJsonObject(request.orgId()).get("features").getAsLong();
        answer.add("SupportedFeatures", features == 0 ? new JsonArray() : type.get("features"));
        return Response.json(answer);
    }
}
