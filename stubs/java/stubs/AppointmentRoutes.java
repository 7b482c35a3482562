/*
 * Part of the stand-in for the patient portal's server (see StubServer): cancelling appointments
 * (directly, with the appointments linked to them, or by a request to the clinic), reviewing and
 * booking a slot, the video-visit services, the extensible link of the video waiting room, and the
 * visit pages (details, summary, notes, waiting room, an outside organization's visit). Data:
 * stubs/data/appointments.json (the appointments, by patient id), stubs/data/scheduling.json (departments, providers, open slots, cancel settings,
 * extensions).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppointmentRoutes {
    private AppointmentRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("GET", "api_2010/linkedAppointments/([^/]+)", request ->
                Response.xml(linkedAppointments(request, appointment(request, request.group(1))))));
        server.add(new Route("POST", "api_2018/linkedAppointments", request -> {
            JsonObject appointment = appointment(request, LoginRoutes.field(request.body(), "AppointmentID"));
            return Response.xml("<TestDetailResponse><DetailXml>" + LoginRoutes.escape(linkedAppointments(request, appointment))
                    + "</DetailXml></TestDetailResponse>");
        }));
        server.add(new Route("POST", "api_2010/cancelAppointment", request -> Response.xml(cancel(request, true))));
        server.add(new Route("POST", "api_2010/cancelAppointmentRequest", request -> Response.xml(cancel(request, false))));
        server.add(new Route("POST", "api_2011/scheduling/slotReview", AppointmentRoutes::slotReview));
        server.add(new Route("POST", "api_2011/scheduling/post", AppointmentRoutes::post));
        server.add(new Route("POST", "api_2013/Telemedicine/InitVideo", AppointmentRoutes::initVideo));
        server.add(new Route("POST", "api_2013/Telemedicine/GetProviderStatus", request -> Response.xml("<GetProviderStatusResponse><IsProviderConnected>"
                + video(request).get("providerConnected").getAsBoolean() + "</IsProviderConnected></GetProviderStatusResponse>")));
        server.add(new Route("POST", "api_2013/Telemedicine/SetStreamingStatus", request -> {
            JsonObject video = video(request);
            String key = LoginRoutes.field(request.body(), "VideoVisitKey");
            if (!key.isEmpty() && !key.equals(StubData.text(video, "key"))) {
                throw new Request.Refused(409, "not the visit's current key");
            }
            video.addProperty("streamingStatus", Integer.parseInt(LoginRoutes.field(request.body(), "StreamingStatus")));
            return Response.xml("<StreamingStatusResponse><StreamingStatus>" + video.get("streamingStatus").getAsInt()
                    + "</StreamingStatus></StreamingStatusResponse>");
        }));
        server.add(new Route("POST", "api_2013/getExtensibleLink", AppointmentRoutes::extensibleLink));
        server.add(new Route("GET", "(avsvisitsummary|avsvisitdetails|admissionsavs|notes|admissionsnotes|waitingroom|appointmentdetails|dxrvisits)", AppointmentRoutes::page));
    }

    private static JsonArray appointments(Request request) {
        return request.data().get("appointments").getAsJsonArray();
    }

    private static JsonObject scheduling(Request request) {
        return request.data().get("scheduling").getAsJsonObject();
    }

    /**
     * The patient's appointment with the id; refused with 404 when the patient has none.
     */
    private static JsonObject appointment(Request request, String id) {
        String patient = request.patientId();
        for (JsonElement element : appointments(request)) {
            JsonObject appointment = element.getAsJsonObject();
            if (StubData.text(appointment, "id").equals(id) && StubData.text(appointment, "patient").equals(patient)) {
                return appointment;
            }
        }
        throw new Request.Refused(404, "no appointment " + id);
    }

    private static String appointmentXml(Request request, JsonObject appointment) {
        JsonObject department = scheduling(request).getAsJsonObject("departments").getAsJsonObject(StubData.text(appointment, "departmentId"));
        JsonObject provider = scheduling(request).getAsJsonObject("providers").getAsJsonObject(StubData.text(appointment, "providerId"));
        StringBuilder xml = new StringBuilder("<Appointment>").append(element("ID", StubData.text(appointment, "id")))
                .append("<Organization>").append(element("OrganizationID", request.orgId())).append("<IsExternal>false</IsExternal></Organization>")
                .append("<VisitType>").append(element("Name", StubData.text(appointment, "visitType"))).append("</VisitType>")
                .append("<Provider>").append(element("Name", StubData.text(appointment, "provider")))
                .append(element("PhotoUrl", provider == null ? "" : StubData.text(provider, "photo"))).append("</Provider>")
                .append("<Department>").append(element("Name", StubData.text(appointment, "department")));
        if (department != null) {
            xml.append(addressXml(department)).append(element("PhoneNumber", StubData.text(department, "phone")));
        }
        xml.append("</Department>").append(element("Date", StubData.text(appointment, "date"))).append(element("Status", StubData.text(appointment, "status")));
        if (appointment.has("video")) {
            xml.append(element("WaitingRoomExtension", StubData.text(appointment.getAsJsonObject("video"), "extension")));
        }
        return xml.append("</Appointment>").toString();
    }

    private static String addressXml(JsonObject department) {
        StringBuilder xml = new StringBuilder("<Address>");
        for (JsonElement line : department.getAsJsonArray("address")) {
            xml.append(element("string", line.getAsString()));
        }
        return xml.append("</Address>").toString();
    }

    /**
     * The appointments cancelled with this one, the reasons and the rules of a direct cancel.
     */
    private static String linkedAppointments(Request request, JsonObject appointment) {
        JsonObject settings = scheduling(request).getAsJsonObject("cancel");
        StringBuilder xml = new StringBuilder("<LinkedAppointments>")
                .append(element("CommentAllowed", StubData.text(settings, "commentAllowed")))
                .append(element("ReasonRequired", StubData.text(settings, "reasonRequired")))
                .append("<CancelReasons>");
        for (JsonElement reason : settings.getAsJsonArray("reasons")) {
            xml.append("<CancelReason>").append(element("ID", StubData.text(reason.getAsJsonObject(), "id")))
                    .append(element("Name", StubData.text(reason.getAsJsonObject(), "name"))).append("</CancelReason>");
        }
        xml.append("</CancelReasons><RelatedAppointments>");
        if (appointment.has("linked")) {
            for (JsonElement id : appointment.getAsJsonArray("linked")) {
                xml.append(appointmentXml(request, appointment(request, id.getAsString())));
            }
        }
        return xml.append("</RelatedAppointments></LinkedAppointments>").toString();
    }

    /**
     * A direct cancel removes the appointments at once; a request is kept on each for the clinic.
     * False when a rule of the cancel settings is broken or an appointment is not scheduled.
     */
    private static String cancel(Request request, boolean direct) throws Exception {
        String body = request.body();
        JsonObject settings = scheduling(request).getAsJsonObject("cancel");
        List<JsonObject> cancelled = new ArrayList<>();
        for (String id : LoginRoutes.fields(body, "Dat")) {
            cancelled.add(appointment(request, id));
        }
        String reason = LoginRoutes.field(body, "Reason");
        String comment = LoginRoutes.field(body, "Comment");
        boolean ok = !cancelled.isEmpty() && comment.length() <= settings.get("commentMaxLength").getAsInt();
        for (JsonObject appointment : cancelled) {
            ok &= "Scheduled".equals(StubData.text(appointment, "status"));
        }
        if (direct) {
            boolean knownReason = reason.isEmpty() && !settings.get("reasonRequired").getAsBoolean();
            for (JsonElement known : settings.getAsJsonArray("reasons")) {
                knownReason |= !reason.isEmpty() && reason.equals(StubData.text(known.getAsJsonObject(), "id"));
            }
            ok &= knownReason;
        }
        if (ok && direct) {
            appointments(request).asList().removeAll(cancelled);
            for (JsonElement slot : scheduling(request).getAsJsonArray("slots")) {
                for (JsonObject appointment : cancelled) {
                    if (StubData.text(appointment, "id").equals(StubData.text(slot.getAsJsonObject(), "appointment"))) {
                        slot.getAsJsonObject().remove("appointment");
                    }
                }
            }
        } else if (ok) {
            for (JsonObject appointment : cancelled) {
                JsonObject cancelRequest = new JsonObject();
                cancelRequest.addProperty("subject", LoginRoutes.field(body, "CancellationSubject"));
                cancelRequest.addProperty("comment", comment);
                appointment.add("cancelRequest", cancelRequest);
            }
        }
        return "<boolean>" + ok + "</boolean>";
    }

    /**
     * The open slot that the request names, offered by a provider and department it asks for;
     * refused with 404 when there is none.
     */
    private static JsonObject slot(Request request, String body) {
        String date = LoginRoutes.field(body.substring(body.indexOf("<Slot>")), "Date");
        String provider = LoginRoutes.field(body.substring(body.indexOf("<Slot>")), "ProviderID");
        String department = LoginRoutes.field(body.substring(body.indexOf("<Slot>")), "DepartmentID");
        int reason = Integer.parseInt(LoginRoutes.field(body, "ReasonForVisitIndex"));
        boolean asked = false;
        Matcher providers = Pattern.compile("<SlotRequestProvider>(.*?)</SlotRequestProvider>", Pattern.DOTALL).matcher(body);
        while (providers.find()) {
            asked |= LoginRoutes.field(providers.group(1), "ProviderID").equals(provider) && LoginRoutes.fields(providers.group(1), "ID").contains(department);
        }
        if (!asked || reason < 0 || reason >= scheduling(request).getAsJsonArray("reasonsForVisit").size()) {
            throw new Request.Refused(400, "the slot is not one of the providers and reason asked for");
        }
        for (JsonElement element : scheduling(request).getAsJsonArray("slots")) {
            JsonObject slot = element.getAsJsonObject();
            if (StubData.text(slot, "date").equals(date) && StubData.text(slot, "provider").equals(provider) && StubData.text(slot, "department").equals(department)) {
                return slot;
            }
        }
        throw new Request.Refused(404, "no slot at " + date);
    }

    /**
     * Why the patient can't book the slot: taken, or the patient has an appointment then; null if
     * the slot can be booked.
     */
    private static String slotError(Request request, JsonObject slot) {
        if (slot.has("appointment")) {
            return "slottaken";
        }
        String patient = request.patientId();
        for (JsonElement element : appointments(request)) {
            JsonObject appointment = element.getAsJsonObject();
            if (StubData.text(appointment, "patient").equals(patient) && StubData.text(appointment, "date").equals(StubData.text(slot, "date"))) {
                return "anotherappt";
            }
        }
        return null;
    }

    private static Response slotReview(Request request) throws Exception {
        JsonObject slot = slot(request, request.body());
        String error = slotError(request, slot);
        if (error != null) {
            return Response.xml("<SlotReviewInformation>" + element("ErrorCode", error) + "</SlotReviewInformation>");
        }
        JsonObject provider = scheduling(request).getAsJsonObject("providers").getAsJsonObject(StubData.text(slot, "provider"));
        JsonObject department = scheduling(request).getAsJsonObject("departments").getAsJsonObject(StubData.text(slot, "department"));
        StringBuilder xml = new StringBuilder("<SlotReviewInformation><ErrorCode/>")
                .append("<VisitType>").append(element("Name", StubData.text(slot, "visitType"))).append("</VisitType>")
                .append(element("CommentRequired", StubData.text(provider, "commentRequired")))
                .append("<ProviderSlots><ProviderSlotEntry><Provider>").append(element("Name", StubData.text(provider, "name")))
                .append(element("PhotoUrl", StubData.text(provider, "photo"))).append("</Provider><Department>")
                .append(element("Name", StubData.text(department, "name"))).append(addressXml(department))
                .append(element("PhoneNumber", StubData.text(department, "phone"))).append("</Department></ProviderSlotEntry></ProviderSlots>")
                .append(element("Instructions", StubData.text(provider, "instructions"))).append("<Warnings>");
        for (JsonElement warning : slot.getAsJsonArray("warnings")) {
            xml.append(element("string", warning.getAsString()));
        }
        return Response.xml(xml.append("</Warnings>").append(element("Date", StubData.text(slot, "date")))
                .append(element("Time", StubData.text(slot, "date"))).append("</SlotReviewInformation>").toString());
    }

    /**
     * Books the slot for the patient: a new appointment, and the slot taken by it.
     */
    private static Response post(Request request) throws Exception {
        String body = request.body();
        JsonObject slot = slot(request, body);
        JsonObject provider = scheduling(request).getAsJsonObject("providers").getAsJsonObject(StubData.text(slot, "provider"));
        String comments = LoginRoutes.field(body, "Comments").replaceAll("^<!\\[CDATA\\[|]]>$", "");
        if (slotError(request, slot) != null || (provider.get("commentRequired").getAsBoolean() && comments.trim().isEmpty())) {
            return Response.xml("<PostAppointmentInformation><Success>false</Success><TimedOut>false</TimedOut></PostAppointmentInformation>");
        }
        JsonObject appointment = new JsonObject();
        appointment.addProperty("id", "APT-" + (7001 + appointments(request).size()));
        appointment.addProperty("patient", request.patientId());
        appointment.addProperty("date", StubData.text(slot, "date"));
        appointment.addProperty("provider", StubData.text(provider, "name"));
        appointment.addProperty("department", StubData.text(scheduling(request).getAsJsonObject("departments").getAsJsonObject(StubData.text(slot, "department")), "name"));
        appointment.addProperty("providerId", StubData.text(slot, "provider"));
        appointment.addProperty("departmentId", StubData.text(slot, "department"));
        appointment.addProperty("visitType", StubData.text(slot, "visitType"));
        appointment.addProperty("status", "Scheduled");
        appointment.addProperty("comments", comments);
        appointments(request).add(appointment);
        slot.addProperty("appointment", StubData.text(appointment, "id"));
        return Response.xml("<PostAppointmentInformation><Success>true</Success>" + element("AppointmentID", StubData.text(appointment, "id"))
                + "<TimedOut>false</TimedOut></PostAppointmentInformation>");
    }

    /**
     * The video part of the appointment that the request's "Dat" names; refused with 400 for an
     * appointment that is not a video visit.
     */
    private static JsonObject video(Request request) throws Exception {
        JsonObject appointment = appointment(request, LoginRoutes.field(request.body(), "Dat"));
        if (!appointment.has("video")) {
            throw new Request.Refused(400, "not a video visit");
        }
        return appointment.getAsJsonObject("video");
    }

    /**
     * Gives the visit a new key at its vendor; a visit that is not scheduled can't be joined.
     */
    private static Response initVideo(Request request) throws Exception {
        JsonObject appointment = appointment(request, LoginRoutes.field(request.body(), "Dat"));
        JsonObject video = video(request);
        boolean joinable = "Scheduled".equals(StubData.text(appointment, "status"));
        if (joinable) {
            video.addProperty("key", UUID.randomUUID().toString());
        }
        return Response.xml("<InitVideoResponse>" + element("Status", joinable ? "1" : "0")
                + element("StreamingStatus", StubData.text(video, "streamingStatus"))
                + "<vendor>" + element("Name", StubData.text(video, "vendor")) + element("Host", StubData.text(video, "host")) + "</vendor>"
                + element("VideoVisitKey", joinable ? StubData.text(video, "key") : "")
                + element("CanJoinVideoVisit", Boolean.toString(joinable)) + element("CannotJoinReason", joinable ? "0" : "1")
                + (joinable ? "" : "<error><Code>NOTSCHEDULED</Code><Message>The visit is not scheduled.</Message></error>")
                + "</InitVideoResponse>");
    }

    /**
     * The address of the extension's page, for the appointment that the "dat" parameter names.
     */
    private static Response extensibleLink(Request request) throws Exception {
        String body = request.body();
        JsonElement page = scheduling(request).getAsJsonObject("extensions").get(LoginRoutes.field(body, "LinkKey"));
        if (page == null) {
            throw new Request.Refused(404, "no extension " + LoginRoutes.field(body, "LinkKey"));
        }
        String dat = "";
        Matcher parameters = Pattern.compile("<Parameter>(.*?)</Parameter>", Pattern.DOTALL).matcher(body);
        while (parameters.find()) {
            if (LoginRoutes.field(parameters.group(1), "Name").equals("dat")) {
                dat = LoginRoutes.field(parameters.group(1), "Value");
            }
        }
        appointment(request, dat);
        String url = request.server().getBaseUrl() + request.orgId() + "/" + page.getAsString() + "?dat=" + dat;
        return Response.xml("<GetExtensibleLinkResponse>" + element("url", url) + "<launchmode>1</launchmode></GetExtensibleLinkResponse>");
    }

    /**
     * A visit's web page: its details, summary or notes, or the video waiting room, for the
     * appointment of the "csn" (or "dat"; an outside organization's: "refID") parameter.
     */
    private static Response page(Request request) {
        String kind = request.group(1);
        String id = request.query().containsKey("csn") ? request.query().get("csn") : request.query().get(kind.equals("dxrvisits") ? "refID" : "dat");
        JsonObject appointment = appointment(request, id);
        // An outside organization's visit is asked for with that organization
        if (!StubData.text(appointment, "organization").equals(request.query().getOrDefault(kind.equals("dxrvisits") ? "dxoID" : "h2g_org_id", ""))) {
            throw new Request.Refused(404, "no appointment " + id + " at that organization");
        }
        String text = kind.equals("waitingroom") ? "Please wait: " + StubData.text(appointment, "provider") + " will join shortly."
                : kind.contains("notes") ? StubData.text(appointment, "notes")
                : kind.equals("appointmentdetails") ? StubData.text(appointment, "department") + ", " + StubData.text(appointment, "status")
                : StubData.text(appointment, "summary");
        return Response.html("<html><body><h1>" + LoginRoutes.escape(StubData.text(appointment, "visitType")) + ", "
                + LoginRoutes.escape(StubData.text(appointment, "date")) + "</h1><p>" + LoginRoutes.escape(StubData.text(appointment, "provider"))
                + "</p><p>" + LoginRoutes.escape(text) + "</p></body></html>");
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + LoginRoutes.escape(value) + "</" + name + ">";
    }
}
