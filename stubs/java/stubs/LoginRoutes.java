/*
 * Part of the stand-in for the patient portal's server (see StubServer): the phonebook of
 * organizations, login and logout, the user's patients, and the terms and conditions. Data:
 * stubs/data/organizations.json, users.json, patients.json; secondary-login devices and SSO tokens,
 * when other routes have stored them, in devices.json and ssoTokens.json.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LoginRoutes {
    private LoginRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("GET", "phonebook\\.xml", request -> Response.xml(phonebook(request))));
        server.add(new Route("POST", "api_2019/authenticate", LoginRoutes::authenticate));
        server.add(new Route("GET", "api_2019/getPatientAccess", request -> {
            JsonArray answer = new JsonArray();
            for (String id : request.data().patientIds(request.userId())) {
                answer.add(patientAccess(request, id));
            }
            return Response.json(answer.toString());
        }));
        server.add(new Route("GET", "api_2011/termsConditions", request -> {
            request.userId();
            boolean disclaimer = "true".equals(request.query().get("disclaimer"));
            String text = organizations(request).get(disclaimer ? "proxyDisclaimer" : "terms").getAsString();
            return Response.xml("<TermsConditions>" + escape(text) + "</TermsConditions>");
        }));
        server.add(new Route("POST", "api_2011/acceptTerms", request -> {
            user(request, request.userId()).addProperty("showTerms", "None");
            return Response.xml("<AcceptTermsResponse><Success>true</Success></AcceptTermsResponse>");
        }));
        server.add(new Route("GET", "sso/login", request -> Response.html("<html><body><h1>" + escape(orgName(request))
                + "</h1><form method='post'><input name='username'><input name='password' type='password'><button>Log in</button></form></body></html>")));
        server.add(new Route("POST", "sso/login", LoginRoutes::ssoLogin));
        server.add(new Route("GET", "(recover/password|recover/username|signup)", request -> Response.html("<html><body><h1>" + escape(orgName(request))
                + "</h1><p>" + request.group(1) + "</p><form method='post'><input name='username'><button>Send</button></form></body></html>")));
        server.add(new Route("POST", "api_2010/logout", request -> {
            request.userId();
            request.data().closeSession(request.header("Authorization").substring(8).trim());
            return Response.xml("<LogoutResponse/>");
        }));
    }

    private static String orgName(Request request) {
        return organizations(request).getAsJsonObject("organizations").getAsJsonObject(request.orgId()).get("name").getAsString();
    }

    /**
     * The organization's single sign-on page: a right password gives a one-time token and sends
     * the browser to the app's token-login link.
     */
    private static Response ssoLogin(Request request) throws Exception {
        Map<String, String> form = new java.util.HashMap<>();
        for (String pair : request.body().split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(java.net.URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String username = form.getOrDefault("username", "").toLowerCase();
        JsonObject user = user(request, username);
        if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
            return Response.status(403, "wrong username or password");
        }
        if (request.data().get("ssoTokens") == null) {
            request.data().put("ssoTokens", new JsonObject());
        }
        String token = java.util.UUID.randomUUID().toString();
        request.data().get("ssoTokens").getAsJsonObject().addProperty(token, username);
        return Response.redirect("epichttp://tokenlogin?username=" + username + "&authtoken=" + token + "&orgid=" + request.orgId());
    }

    private static JsonObject organizations(Request request) {
        return request.data().get("organizations").getAsJsonObject();
    }

    private static JsonObject user(Request request, String userId) {
        JsonElement user = request.data().get("users").getAsJsonObject().get(userId);
        return user == null ? null : user.getAsJsonObject();
    }

    /**
     * The organizations, each at its own URL on this server, and the phonebook's properties.
     */
    private static String phonebook(Request request) {
        JsonObject book = organizations(request);
        StringBuilder xml = new StringBuilder("<Phonebook><Properties>");
        for (Map.Entry<String, JsonElement> property : book.getAsJsonObject("properties").entrySet()) {
            xml.append("<Property><key>").append(escape(property.getKey())).append("</key><value>")
                    .append(escape(property.getValue().getAsString())).append("</value></Property>");
        }
        xml.append("</Properties><WebServers>");
        for (Map.Entry<String, JsonElement> entry : book.getAsJsonObject("organizations").entrySet()) {
            JsonObject org = entry.getValue().getAsJsonObject();
            xml.append("<WebServer><OrgID>").append(escape(entry.getKey())).append("</OrgID>")
                    .append("<name>").append(escape(org.get("name").getAsString())).append("</name>")
                    .append("<MyChartBrandName>").append(escape(org.get("brand").getAsString())).append("</MyChartBrandName>")
                    .append("<country>").append(escape(org.get("country").getAsString())).append("</country>")
                    .append("<locations>").append(escape(org.get("locations").getAsString())).append("</locations>")
                    .append("<url>").append(escape(request.server().getBaseUrl() + entry.getKey() + "/")).append("</url>")
                    .append("<WebsiteName>").append(escape(entry.getKey())).append("</WebsiteName>")
                    .append(LoginPageRoutes.configurationElement(request, entry.getKey())).append("<ArrayOfOptions>");
            for (Map.Entry<String, JsonElement> option : org.getAsJsonObject("options").entrySet()) {
                xml.append("<Option><key>").append(escape(option.getKey())).append("</key><value>")
                        .append(escape(option.getValue().getAsString())).append("</value></Option>");
            }
            xml.append("</ArrayOfOptions></WebServer>");
        }
        return xml.append("</WebServers></Phonebook>").toString();
    }

    /**
     * Checks the password, SSO token or device secret of the user at the organization the request
     * went to; on success opens a session whose ticket the answer carries.
     */
    private static Response authenticate(Request request) throws Exception {
        String body = request.body();
        String username = field(body, "Username").toLowerCase();
        String secret = field(body, "Password");
        String type = field(body, "AuthType");
        JsonObject user = user(request, username);
        String status = "Failed";
        JsonElement minVersion = organizations(request).getAsJsonObject("organizations").getAsJsonObject(request.orgId()).get("minAppVersion");
        if (minVersion != null && compareVersions(field(body, "AppVersion"), minVersion.getAsString()) < 0) {
            status = "AppVersionTooLow";
        } else if (user != null && user.get("organization").getAsString().equals(request.orgId())) {
            switch (type) {
                case "Token":
                    status = username.equals(lookup(request, "ssoTokens", secret)) ? "Success" : "Failed";
                    if ("Success".equals(status)) {
                        request.data().get("ssoTokens").getAsJsonObject().remove(secret);
                    }
                    break;
                case "DeviceToken":
                    status = username.equals(lookup(request, "devices", secret)) ? "Success" : "SecondaryLoginDeviceNotFound";
                    break;
                default:
                    status = passwordStatus(user, secret);
            }
        }
        StringBuilder xml = new StringBuilder("<AuthenticateResponse><Status>").append(status).append("</Status>");
        if (!"Success".equals(status)) {
            return Response.xml(xml.append("</AuthenticateResponse>").toString());
        }
        String self = user.getAsJsonArray("patients").get(0).getAsString();
        long features = organizations(request).getAsJsonObject("organizations").getAsJsonObject(request.orgId()).get("features").getAsLong();
        xml.append("<AccountID>").append(escape(self)).append("</AccountID><AuthUsername>").append(escape(username)).append("</AuthUsername>")
                .append("<Name>").append(escape(user.get("name").getAsString())).append("</Name>")
                .append("<DisplayName>").append(escape(user.get("name").getAsString())).append("</DisplayName>")
                .append("<Ticket>").append(request.data().openSession(username)).append("</Ticket>")
                .append("<IsPatient>true</IsPatient><DeviceTimeout>30</DeviceTimeout><TicketTimeout>20</TicketTimeout>")
                .append("<ShowTerms>").append(user.get("showTerms").getAsString()).append("</ShowTerms>");
        for (int year = 2011; year <= 2022; year++) {
            xml.append("<Available").append(year).append("Features>").append(features).append("</Available").append(year).append("Features>");
        }
        xml.append("<EnabledFeatures>");
        for (JsonElement point : patient(request, self).getAsJsonArray("securityPoints")) {
            xml.append("<string>").append(escape(point.getAsString())).append("</string>");
        }
        return Response.xml(xml.append("</EnabledFeatures></AuthenticateResponse>").toString());
    }

    /**
     * A password login: three wrong passwords in a row lock the account until its password is
     * reset; an expired password must be changed first.
     */
    private static String passwordStatus(JsonObject user, String password) {
        if (user.has("locked") && user.get("locked").getAsBoolean()) {
            return "MaxAttemptsExceededCanResetPassword";
        }
        if (!user.get("password").getAsString().equals(password)) {
            int failures = user.has("failures") ? user.get("failures").getAsInt() + 1 : 1;
            user.addProperty("failures", failures);
            if (failures >= 3) {
                user.addProperty("locked", true);
                return "MaxAttemptsExceededCanResetPassword";
            }
            return "Failed";
        }
        user.addProperty("failures", 0);
        return user.has("passwordExpired") && user.get("passwordExpired").getAsBoolean() ? "PasswordExpired" : "Success";
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static JsonObject patient(Request request, String id) {
        return request.data().get("patients").getAsJsonObject().getAsJsonObject(id);
    }

    private static JsonObject patientAccess(Request request, String id) {
        JsonObject patient = patient(request, id);
        JsonObject access = new JsonObject();
        access.addProperty("AccountID", id);
        access.addProperty("WPRID", id);
        access.addProperty("PatientID", id);
        access.addProperty("Name", patient.get("name").getAsString());
        access.addProperty("DisplayName", patient.get("name").getAsString().split(" ")[0]);
        JsonElement now = request.data().get("now") == null ? null : request.data().get("now").getAsJsonObject().get(id);
        if (now != null) {
            access.add("NowContextID", now.getAsJsonObject().get("NowContextID"));
        }
        access.add("EnabledFeatures", patient.get("securityPoints"));
        access.add("Tags", patient.get("tags"));
        return access;
    }

    private static String lookup(Request request, String file, String key) {
        JsonElement data = request.data().get(file);
        JsonElement value = data == null || key.isEmpty() ? null : data.getAsJsonObject().get(key);
        return value == null ? null : value.isJsonObject() ? value.getAsJsonObject().get("user").getAsString() : value.getAsString();
    }

    static String field(String xml, String name) {
        List<String> values = fields(xml, name);
        return values.isEmpty() ? "" : values.get(0);
    }

    /**
     * The texts of each element of that name in the XML, in order.
     */
    static List<String> fields(String xml, String name) {
        List<String> values = new ArrayList<>();
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        while (matcher.find()) {
            values.add(unescape(matcher.group(1)));
        }
        return values;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
