/*
 * Part of the stand-in for the patient portal's server (see StubServer): push notifications, whose
 * details (the deep link and the patient a notification is about) the app fetches when one is
 * tapped, and the registration of a device's push token. Data: stubs/data/push.json, the
 * notifications by id and the devices registered by each user.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class PushRoutes {
    private PushRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("POST", "api_2019/pushnotification/pushnotificationDetails", request -> {
            String user = request.userId();
            JsonElement id = request.json().get("PushNotificationID");
            JsonObject notifications = push(request).getAsJsonObject("notifications");
            JsonObject notification = id == null ? null : notifications.getAsJsonObject(id.getAsString());
            if (notification == null || !notification.get("user").getAsString().equals(user)
                    || !notification.get("organization").getAsString().equals(request.orgId())) {
                throw new Request.Refused(404, "no such notification");
            }
            JsonObject details = new JsonObject();
            details.addProperty("PushNotificationID", id.getAsString());
            details.add("DeepLinkURL", notification.get("DeepLinkURL"));
            details.add("FocusWPR", notification.get("FocusWPR"));
            JsonObject answer = new JsonObject();
            answer.add("PushNotification", details);
            return Response.json(answer.toString());
        }));
        server.add(new Route("POST", "api_2019/pushnotification/registerDevice", request -> {
            String user = request.userId();
            JsonObject body = request.json();
            if (!body.has("DeviceID") || !body.has("PushToken") || body.get("PushToken").getAsString().isEmpty()) {
                throw new Request.Refused(400, "a device id and a push token are needed");
            }
            JsonObject devices = push(request).getAsJsonObject("devices");
            synchronized (devices) {
                if (!devices.has(user)) {
                    devices.add(user, new JsonObject());
                }
                JsonObject device = new JsonObject();
                device.add("PushToken", body.get("PushToken"));
                device.addProperty("PushNotificationsEnabled", body.has("PushNotificationsEnabled") && body.get("PushNotificationsEnabled").getAsBoolean());
                device.addProperty("Organization", request.orgId());
                devices.getAsJsonObject(user).add(body.get("DeviceID").getAsString(), device);
            }
            return Response.json("{}");
        }));
    }

    private static JsonObject push(Request request) {
        return request.data().get("push").getAsJsonObject();
    }
}
