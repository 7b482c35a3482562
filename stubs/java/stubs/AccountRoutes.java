/*
 * Part of the stand-in for the patient portal's server (see StubServer): the user's account
 * services, their devices (push notifications, passcode and biometric login), password checks and
 * changes, and each patient's contact preferences. Data: stubs/data/account.json; the secrets that a
 * device's passcode or biometric login sends are the keys of devices.json, as LoginRoutes reads them.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The XML services below "api_2019/". A device of account.json's "devices" list of a user holds its
 * id, name, push token, push status ("pn") and the secrets it was given.
 */
final class AccountRoutes {
    private static final int MIN_PASSWORD_LENGTH = 8;

    private AccountRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("POST", "api_2019/addDevice", AccountRoutes::addDevice));
        server.add(new Route("POST", "api_2019/getDevices", request -> {
            StringBuilder xml = new StringBuilder("<GetDevicesResponse><Devices>");
            String user = request.userId();
            JsonElement pushDevices = request.data().get("push").getAsJsonObject().getAsJsonObject("devices").get(user);
            if (pushDevices != null) {
                for (String id : pushDevices.getAsJsonObject().keySet()) {
                    if (pushRegistration(request, user, id) != null && device(request, user, id, false) == null) {
                        device(request, user, id, true).addProperty("name", id);
                    }
                }
            }
            for (JsonElement device : devices(request, user)) {
                JsonObject d = device.getAsJsonObject();
                JsonObject push = pushRegistration(request, user, d.get("id").getAsString());
                String token = push == null ? d.get("token").getAsString() : push.get("PushToken").getAsString();
                boolean pn = push == null ? "ON".equals(d.get("pn").getAsString()) : push.get("PushNotificationsEnabled").getAsBoolean();
                xml.append("<Device><Id>").append(LoginRoutes.escape(d.get("id").getAsString())).append("</Id><Name>")
                        .append(LoginRoutes.escape(d.get("name").getAsString())).append("</Name><DeviceToken>")
                        .append(LoginRoutes.escape(token)).append("</DeviceToken><UserId>").append(user)
                        .append("</UserId><PnStatus>").append(pn ? "ON" : "OFF").append("</PnStatus></Device>");
            }
            return Response.xml(xml.append("</Devices></GetDevicesResponse>").toString());
        }));
        server.add(new Route("POST", "api_2019/removeDevice", request -> {
            String user = request.userId();
            String body = request.body();
            JsonObject device = device(request, user, LoginRoutes.field(body, "DeviceID"), false);
            boolean ownDevice = device != null && user.equals(LoginRoutes.field(body, "UserID"));
            if (ownDevice) {
                forget(request, user, device);
                devices(request, user).remove(device);
            }
            return success("RemoveDeviceResponse", ownDevice);
        }));
        server.add(new Route("POST", "api_2019/removeAllDevices", request -> {
            String user = request.userId();
            JsonArray devices = devices(request, user);
            boolean any = devices.size() > 0;
            for (Iterator<JsonElement> it = devices.iterator(); it.hasNext(); ) {
                forget(request, user, it.next().getAsJsonObject());
                it.remove();
            }
            return success("RemoveDeviceResponse", any);
        }));
        server.add(new Route("POST", "api_2019/verifyPassword", request ->
                success("VerifyPasswordResponse", passwordMatches(request, request.userId(), LoginRoutes.field(request.body(), "Password")))));
        server.add(new Route("POST", "api_2019/changePassword", AccountRoutes::changePassword));
        server.add(new Route("POST", "api_2019/getPatientPreferences", request -> Response.xml(preferencesXml(preferences(request)))));
        server.add(new Route("POST", "api_2019/setPatientPreferences", request -> {
            JsonObject preferences = preferences(request);
            String body = request.body();
            preferences.addProperty("email", LoginRoutes.field(body, "Email"));
            preferences.addProperty("mobile", LoginRoutes.field(body, "MobilePhone"));
            JsonObject topics = preferences.getAsJsonObject("topics");
            Matcher matcher = Pattern.compile("<Preference>(.*?)</Preference>", Pattern.DOTALL).matcher(body);
            while (matcher.find()) {
                String name = LoginRoutes.field(matcher.group(1), "Name");
                if (!topics.has(name)) {
                    throw new Request.Refused(400, "no preference " + name);
                }
                topics.addProperty(name, "true".equals(LoginRoutes.field(matcher.group(1), "Enabled")));
            }
            return success("SetPatientPreferencesResponse", true);
        }));
    }

    /**
     * Adds the user's device for passcode or biometric login once the password checks out, and gives
     * it a new secret: a DeviceKey (passcode) or a Token (biometric).
     */
    private static Response addDevice(Request request) throws Exception {
        String user = request.userId();
        String body = request.body();
        String type = LoginRoutes.field(body, "Type");
        String username = LoginRoutes.field(body, "Username");
        boolean allowed = passwordMatches(request, user, LoginRoutes.field(body, "Password"))
                && (username.isEmpty() || username.equalsIgnoreCase(user));
        if (!allowed) {
            return Response.xml("<AddDeviceResponse><Status>ADD_DEVICE_FAILED</Status></AddDeviceResponse>");
        }
        JsonObject device = device(request, user, LoginRoutes.field(body, "DeviceID"), true);
        device.addProperty("name", LoginRoutes.field(body, "DeviceName"));
        String secret = UUID.randomUUID().toString();
        device.getAsJsonArray("secrets").add(secret);
        JsonObject owner = new JsonObject();
        owner.addProperty("user", user);
        request.data().get("devices").getAsJsonObject().add(secret, owner);
        String element = "Biometric".equals(type) ? "Token" : "DeviceKey";
        return Response.xml("<AddDeviceResponse><Status>ADD_DEVICE_SUCCEEDED</Status><" + element + ">" + secret
                + "</" + element + "></AddDeviceResponse>");
    }

    private static Response changePassword(Request request) throws Exception {
        String user = request.userId();
        String body = request.body();
        String next = LoginRoutes.field(body, "NewPassword");
        String status;
        if (!passwordMatches(request, user, LoginRoutes.field(body, "CurrentPassword"))) {
            status = "WrongPassword";
        } else if (next.length() < MIN_PASSWORD_LENGTH || passwordMatches(request, user, next)) {
            status = "InvalidNewPassword";
        } else {
            request.data().get("users").getAsJsonObject().getAsJsonObject(user).addProperty("password", next);
            status = "Success";
        }
        return Response.xml("<ChangePasswordResponse><Status>" + status + "</Status></ChangePasswordResponse>");
    }

    private static boolean passwordMatches(Request request, String user, String password) {
        return request.data().get("users").getAsJsonObject().getAsJsonObject(user).get("password").getAsString().equals(password);
    }

    private static JsonObject account(Request request) {
        return request.data().get("account").getAsJsonObject();
    }

    private static JsonArray devices(Request request, String user) {
        JsonObject all = account(request).getAsJsonObject("devices");
        if (!all.has(user)) {
            all.add(user, new JsonArray());
        }
        return all.getAsJsonArray(user);
    }

    /**
     * The user's device of that id; a new one when create and there is none, else null.
     */
    private static JsonObject device(Request request, String user, String id, boolean create) {
        JsonArray devices = devices(request, user);
        for (JsonElement device : devices) {
            if (device.getAsJsonObject().get("id").getAsString().equals(id)) {
                return device.getAsJsonObject();
            }
        }
        if (!create || id.isEmpty()) {
            return null;
        }
        JsonObject device = new JsonObject();
        device.addProperty("id", id);
        device.addProperty("name", "");
        device.addProperty("token", "");
        device.addProperty("pn", "OFF");
        device.add("secrets", new JsonArray());
        devices.add(device);
        return device;
    }

    /**
     * Forgets the device's secrets and its push registration, so it can no longer log in with a
     * passcode or biometrics nor get push notifications.
     */
    private static void forget(Request request, String user, JsonObject device) {
        JsonObject secrets = request.data().get("devices").getAsJsonObject();
        for (JsonElement secret : device.getAsJsonArray("secrets")) {
            secrets.remove(secret.getAsString());
        }
        JsonElement pushDevices = request.data().get("push").getAsJsonObject().getAsJsonObject("devices").get(user);
        if (pushDevices != null) {
            pushDevices.getAsJsonObject().remove(device.get("id").getAsString());
        }
    }

    /**
     * The device's push registration (PushRoutes' registerDevice) at the request's organization;
     * null when it has none.
     */
    private static JsonObject pushRegistration(Request request, String user, String deviceId) {
        JsonElement pushDevices = request.data().get("push").getAsJsonObject().getAsJsonObject("devices").get(user);
        JsonElement push = pushDevices == null ? null : pushDevices.getAsJsonObject().get(deviceId);
        return push == null || !request.orgId().equals(push.getAsJsonObject().get("Organization").getAsString()) ? null : push.getAsJsonObject();
    }

    /**
     * The preferences of the patient whose index the request's X-Epic-PatientIndex header gives.
     */
    private static JsonObject preferences(Request request) {
        String patient = request.data().patientAt(request.userId(), String.valueOf(request.header("X-Epic-PatientIndex")));
        JsonElement preferences = account(request).getAsJsonObject("preferences").get(patient);
        if (preferences == null) {
            throw new Request.Refused(404, "no preferences for " + patient);
        }
        return preferences.getAsJsonObject();
    }

    private static String preferencesXml(JsonObject preferences) {
        StringBuilder xml = new StringBuilder("<GetPatientPreferencesResponse><Contacts><Email>")
                .append(LoginRoutes.escape(preferences.get("email").getAsString())).append("</Email><MobilePhone>")
                .append(LoginRoutes.escape(preferences.get("mobile").getAsString())).append("</MobilePhone></Contacts><Preferences>");
        for (Map.Entry<String, JsonElement> topic : preferences.getAsJsonObject("topics").entrySet()) {
            xml.append("<Preference><Name>").append(LoginRoutes.escape(topic.getKey())).append("</Name><Enabled>")
                    .append(topic.getValue().getAsBoolean()).append("</Enabled></Preference>");
        }
        return xml.append("</Preferences></GetPatientPreferencesResponse>").toString();
    }

    private static Response success(String root, boolean success) {
        return Response.xml("<" + root + "><Success>" + success + "</Success></" + root + ">");
    }
}
