/*
 * Part of the stand-in for the patient portal's server (see StubServer).
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * A request as a route sees it.
 */
public final class Request {
    /**
     * Ends the request with an error status.
     */
    public static final class Refused extends RuntimeException {
        final int status;

        public Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final StubServer server;
    private final HttpExchange exchange;
    private final String orgId;
    private final Matcher matcher;
    private String body;

    Request(StubServer server, HttpExchange exchange, String orgId, Matcher matcher) {
        this.server = server;
        this.exchange = exchange;
        this.orgId = orgId;
        this.matcher = matcher;
    }

    public StubData data() {
        return server.getData();
    }

    public StubServer server() {
        return server;
    }

    /**
     * The organization whose URL the request went to.
     */
    public String orgId() {
        return orgId;
    }

    public String group(int i) {
        return URLDecoder.decode(matcher.group(i), StandardCharsets.UTF_8);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String body() throws IOException {
        if (body == null) {
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return body;
    }

    public JsonObject json() throws IOException {
        String text = body();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    public Map<String, String> query() {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    /**
     * The patient whose record the request is for: the "wprid" parameter's or the
     * "X-Epic-PatientID" header's, refused with 404 when the user may not open it; else the patient
     * of the "X-Epic-PatientIndex" header (the user's own record without one).
     */
    public String patientId() {
        String id = query().containsKey("wprid") ? query().get("wprid") : header("X-Epic-PatientID");
        if (id == null) {
            String index = header("X-Epic-PatientIndex");
            return data().patientAt(userId(), index == null ? "-1" : index);
        }
        if (!data().patientIds(userId()).contains(id)) {
            throw new Refused(404, "no patient " + id);
        }
        return id;
    }

    /**
     * The id of the user whose session token the Authorization header carries ("MyChart token");
     * refused with 401 without a valid one.
     */
    public String userId() {
        String auth = header("Authorization");
        String token = auth != null && auth.startsWith("MyChart ") ? auth.substring(8).trim() : null;
        String user = token == null ? null : data().sessionUser(token);
        if (user == null) {
            throw new Refused(401, "not logged in");
        }
        return user;
    }
}
