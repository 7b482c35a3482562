/*
 * Part of the stand-in for the patient portal's server (see StubServer): the home page of a
 * record, its feed's actions and the answers to earlier-appointment (Fast Pass) offers, from
 * stubs/data/feed.json (by patient id) and stubs/data/appointments.json.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * The home page routes, below "api_2019/{PatientIndex}/homepage/".
 */
final class HomePageRoutes {
    private HomePageRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("POST", "api_2019/(\\d+)/homepage/GetHomePage", request -> {
            JsonObject page = page(request);
            JsonObject answer = new JsonObject();
            answer.add("QuickLinks", page.has("QuickLinks") ? page.get("QuickLinks") : new JsonArray());
            answer.add("MenuGroups", page.has("MenuGroups") ? page.get("MenuGroups") : new JsonArray());
            JsonArray items = new JsonArray();
            for (JsonElement item : page.getAsJsonArray("FeedItems")) {
                JsonObject feedItem = item.getAsJsonObject();
                if (!"FastPass".equals(text(feedItem, "Type"))) {
                    items.add(feedItem);
                } else if ("Active".equals(text(feedItem, "OfferStatus"))) {
                    items.add(offerView(request, feedItem));
                }
            }
            answer.add("FeedItems", items);
            return Response.json(answer);
        }));
        server.add(new Route("POST", "api_2019/(\\d+)/homepage/feed/action", request -> {
            JsonObject page = page(request);
            JsonObject body = request.json();
            String itemId = text(body, "ItemId");
            String actionId = text(body, "ActionId");
            JsonObject item = find(page.getAsJsonArray("FeedItems"), "Identifier", itemId);
            JsonObject action = item == null ? null : find(item.getAsJsonArray("Actions"), "Id", actionId);
            if (action == null) {
                throw new Request.Refused(404, "no action " + actionId + " on feed item " + itemId);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("User", request.userId());
            entry.addProperty("ItemId", itemId);
            entry.addProperty("ActionId", actionId);
            entry.add("AuditId", body.get("AuditId"));
            entry.add("AuditExtras", body.get("AuditExtras"));
            if (!page.has("ActionLog")) {
                page.add("ActionLog", new JsonArray());
            }
            page.getAsJsonArray("ActionLog").add(entry);
            boolean dismissed = action.has("Dismisses") && action.get("Dismisses").getAsBoolean();
            if (dismissed) {
                page.getAsJsonArray("FeedItems").remove(item);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("ItemId", itemId);
            answer.addProperty("ActionId", actionId);
            answer.addProperty("Dismissed", dismissed);
            return Response.json(answer);
        }));
        server.add(new Route("POST", "api_2019/(\\d+)/homepage/fastpass/respond", request -> {
            Map<String, String> query = request.query();
            JsonObject offer = find(page(request).getAsJsonArray("FeedItems"), "OfferId", query.get("OfferId"));
            if (offer == null || !"Active".equals(text(offer, "OfferStatus"))) {
                throw new Request.Refused(404, "no open offer " + query.get("OfferId"));
            }
            boolean success = true;
            JsonObject offered = offer.getAsJsonObject("OfferedAppointment");
            if (LocalDateTime.parse(text(offer, "OfferExpires")).isBefore(LocalDateTime.now())) {
                offer.addProperty("OfferStatus", "Expired");
                success = false;
            } else if ("Accept".equals(query.get("Response"))) {
                JsonObject appointment = appointment(request, text(offer, "ExistingAppointmentId"));
                if (appointment == null) {
                    JsonArray appointments = request.data().get("appointments").getAsJsonArray();
                    appointment = new JsonObject();
                    appointment.addProperty("id", "APT-" + (9001 + appointments.size()));
                    appointment.addProperty("patient", patient(request));
                    appointments.add(appointment);
                    offer.addProperty("ExistingAppointmentId", text(appointment, "id"));
                }
                appointment.addProperty("date", text(offered, "Date"));
                appointment.addProperty("provider", text(offered, "Provider"));
                appointment.addProperty("department", text(offered, "Department"));
                offer.addProperty("OfferStatus", "Accepted");
            } else if ("Decline".equals(query.get("Response"))) {
                offer.addProperty("OfferStatus", "Declined");
            } else {
                throw new Request.Refused(400, "no response to the offer");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("Success", success);
            answer.add("Item", offerView(request, offer));
            return Response.json(answer);
        }));
    }

    /**
     * The offer as the app shows it: its texts for its status, with the appointment it moves.
     */
    private static JsonObject offerView(Request request, JsonObject offer) {
        JsonObject view = offer.deepCopy();
        JsonObject offered = offer.getAsJsonObject("OfferedAppointment");
        JsonObject existing = appointment(request, text(offer, "ExistingAppointmentId"));
        if (existing != null) {
            JsonObject shown = new JsonObject();
            shown.addProperty("Id", text(existing, "id"));
            shown.addProperty("Date", text(existing, "date"));
            shown.addProperty("Provider", text(existing, "provider"));
            shown.addProperty("Department", text(existing, "department"));
            view.add("ExistingAppointment", shown);
        }
        switch (text(offer, "OfferStatus")) {
            case "Active":
                view.addProperty("HeaderDisplayText", text(offer, "DisplayText"));
                view.addProperty("DetailsDisplayText", "With " + text(offered, "Provider") + ", " + text(offered, "Department"));
                view.addProperty("NewHeaderDisplayText", "New time");
                view.addProperty("ExistingHeaderDisplayText", existing == null ? null : "Current time");
                return view;
            case "Accepted":
                view.addProperty("HeaderDisplayText", "Your appointment has been moved");
                view.addProperty("DetailsDisplayText", "Your new time is " + text(offered, "Date").replace('T', ' '));
                view.addProperty("ExistingHeaderDisplayText", "Your appointment");
                break;
            case "Declined":
                view.addProperty("HeaderDisplayText", "You kept your appointment");
                break;
            default:
                view.addProperty("HeaderDisplayText", "This time is no longer available");
                break;
        }
        view.remove("OfferedAppointment");
        view.add("Actions", new JsonArray());
        return view;
    }

    private static String patient(Request request) {
        return request.data().patientAt(request.userId(), request.group(1));
    }

    /**
     * The patient's home page data; a patient without any has an empty one.
     */
    private static JsonObject page(Request request) {
        JsonObject feed = request.data().get("feed").getAsJsonObject();
        String patient = patient(request);
        if (!feed.has(patient)) {
            JsonObject empty = new JsonObject();
            empty.add("FeedItems", new JsonArray());
            feed.add(patient, empty);
        }
        return feed.getAsJsonObject(patient);
    }

    /**
     * The patient's appointment with the id, or null.
     */
    private static JsonObject appointment(Request request, String id) {
        JsonObject appointment = find(request.data().get("appointments").getAsJsonArray(), "id", id);
        return appointment != null && patient(request).equals(text(appointment, "patient")) ? appointment : null;
    }

    private static JsonObject find(JsonArray array, String field, String value) {
        if (array == null || value == null) {
            return null;
        }
        for (JsonElement element : array) {
            if (value.equals(text(element.getAsJsonObject(), field))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object == null ? null : object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
