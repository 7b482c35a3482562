/*
 * Part of the stand-in for the patient portal's server (see StubServer): messaging (whom a new
 * message may go to, its subjects, topics, attachment rules and viewers; sending, with or without
 * attachments, each sent message kept with its attachments) and the document center. Data:
 * stubs/data/messages.json, by organization and by patient; users.json and patients.json.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class MessagesRoutes {
    /**
     * The send request's MessageType codes.
     */
    private static final String REPLY = "-1";
    private static final String MEDICAL_ADVICE = "11";
    private static final String CUSTOMER_SERVICE = "14";
    private static final int MAX_BODY = 5000;
    /**
     * Room in a body beyond the sender's own text, for a proxy's notice and a quoted message's
     * heading.
     */
    private static final int NOTICE_ROOM = 600;
    private static final int MAX_SUBJECT = 100;

    private MessagesRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("POST", "api_2019/getMedicalAdviceRecipients", request -> {
            Element body = xml(request);
            String org = messagingOrganization(request, body);
            return Response.xml("<GetMedicalAdviceRecipientsResponse>" + settings(request, org, "Settings")
                    + element("MedicalAdviceHeader", byOrganization(request, "headers", org).getAsString())
                    + "</GetMedicalAdviceRecipientsResponse>");
        }));
        server.add(new Route("GET", "api_2010/medicalAdviceRecipients", request -> {
            medicalAdvicePatient(request);
            return Response.xml(settings(request, request.orgId(), "MedicalAdviceSettings"));
        }));
        server.add(new Route("POST", "api_2019/GetCustomerServiceSettings", request -> {
            patient(request);
            String org = messagingOrganization(request, xml(request));
            StringBuilder topics = new StringBuilder("<CustomerServiceSettings><Topics>");
            for (JsonElement topic : byOrganization(request, "topics", org).getAsJsonArray()) {
                topics.append("<Topic>").append(element("ID", StubData.text(topic, "id"))).append(element("Name", StubData.text(topic, "name"))).append("</Topic>");
            }
            return Response.xml(topics.append("</Topics></CustomerServiceSettings>").toString());
        }));
        server.add(new Route("POST", "api_2019/getMessageReplySettings", request -> {
            Element body = xml(request);
            JsonObject original = message(request, patient(request), field(body, "OriginalMessageID"));
            String org = messagingOrganization(request, body);
            String attachments = original.get("allowsReplyAttachments").getAsBoolean() ? attachmentSettings(request, org) : "";
            return Response.xml("<GetMessageReplySettingsResponse>" + attachments
                    + element("MedicalAdviceHeader", byOrganization(request, "headers", org).getAsString()) + "</GetMessageReplySettingsResponse>");
        }));
        server.add(new Route("GET", "api_2011/message/replySettings", request -> {
            patient(request);
            String settings = attachmentSettings(request, request.orgId());
            return Response.xml(settings.isEmpty() ? "<AttachmentSettings/>" : settings);
        }));
        server.add(new Route("POST", "api_2019/getMessageViewers", MessagesRoutes::viewers));
        server.add(new Route("POST", "api_2010/SendMessage", MessagesRoutes::send));
        server.add(new Route("POST", "api_2011/sendMessageWithAttachments", MessagesRoutes::send));
        server.add(new Route("POST", "api_2019/documentCenter/getDocument", MessagesRoutes::document));
    }

    /**
     * Who else can read the patient's messages: the other users with access to the record.
     */
    private static Response viewers(Request request) throws Exception {
        String user = request.userId();
        String patient = patient(request);
        String org = messagingOrganization(request, xml(request));
        JsonObject settings = byOrganization(request, "viewerSettings", org).getAsJsonObject();
        StringBuilder xml = new StringBuilder("<GetMessageViewersResponse><Viewers>");
        for (Map.Entry<String, JsonElement> other : request.data().get("users").getAsJsonObject().entrySet()) {
            if (!other.getKey().equals(user) && request.data().patientIds(other.getKey()).contains(patient)) {
                xml.append("<Viewer>").append(element("ID", other.getKey())).append(element("Name", StubData.text(other.getValue(), "name"))).append("</Viewer>");
            }
        }
        xml.append("</Viewers>").append(element("MessageViewerSetting", StubData.text(settings, "MessageViewerSetting")))
                .append(element("ConfidentialitySetting", StubData.text(settings, "ConfidentialitySetting")))
                .append(element("UserWpr", user)).append(element("PatientWpr", patient));
        return Response.xml(xml.append("</GetMessageViewersResponse>").toString());
    }

    /**
     * Checks a message against the rules and keeps it in the patient's messages; a message that
     * breaks one is answered with Success false and the reason.
     */
    private static Response send(Request request) throws Exception {
        String user = request.userId();
        String patient = patient(request);
        Element body = xml(request);
        String type = field(body, "MessageType");
        String org = messagingOrganization(request, body);
        JsonObject message = new JsonObject();
        String refused = null;
        String subject = field(body, "Subject");
        String text = field(body, "Body");
        if (subject.trim().isEmpty() || subject.length() > MAX_SUBJECT) {
            refused = "the subject is empty or too long";
        } else if (text.trim().isEmpty() || text.length() > MAX_BODY + NOTICE_ROOM + quotedLength(request, patient, body)) {
            refused = "the message is empty or too long";
        } else if (type.equals(CUSTOMER_SERVICE)) {
            refused = topic(request, org, field(body, "TopicID"), message);
        } else if (type.equals(MEDICAL_ADVICE)) {
            refused = !securityPoints(request, patient).contains("MEDICALADVICE") ? "no medical advice for this patient"
                    : recipient(request, org, field(body, "To"), message);
        } else if (type.equals(REPLY)) {
            JsonObject original = message(request, patient, field(body, "ParentMessageID"));
            message.addProperty("to", original.get("from").getAsString());
        } else {
            refused = "unknown message type " + type;
        }
        if (refused == null) {
            refused = attachments(request, org, patient, body, message);
        }
        if (refused != null) {
            return Response.xml("<SendMessageResponse>" + element("Success", "false") + element("Error", refused) + "</SendMessageResponse>");
        }
        JsonArray messages = messages(request, patient);
        String id;
        synchronized (messages) {
            id = "M-" + patient + "-" + (messages.size() + 1);
            message.addProperty("id", id);
            message.addProperty("subject", subject);
            message.addProperty("from", StubData.text(request.data().get("users").getAsJsonObject().get(user), "name"));
            message.addProperty("date", Instant.now().toString());
            message.addProperty("type", type.equals(CUSTOMER_SERVICE) ? 2 : 1);
            message.addProperty("body", text);
            message.addProperty("sender", user);
            message.addProperty("parent", field(body, "ParentMessageID"));
            message.addProperty("subjectId", field(body, "SubjectID"));
            message.addProperty("viewers", field(body, "Viewers"));
            message.addProperty("read", true);
            message.addProperty("allowsReplyAttachments", true);
            messages.add(message);
        }
        return Response.xml("<SendMessageResponse>" + element("Success", "true") + element("MessageID", id) + "</SendMessageResponse>");
    }

    /**
     * The length of the message replied to, which a reply may quote on top of its own text.
     */
    private static int quotedLength(Request request, String patient, Element body) {
        String parent = field(body, "ParentMessageID");
        return parent.isEmpty() ? 0 : message(request, patient, parent).get("body").getAsString().length();
    }

    private static String recipient(Request request, String org, String to, JsonObject message) {
        for (JsonElement recipient : byOrganization(request, "recipients", org).getAsJsonArray()) {
            if (StubData.text(recipient, "id").equals(to)) {
                message.addProperty("to", StubData.text(recipient, "name"));
                return null;
            }
        }
        return "no recipient " + to;
    }

    private static String topic(Request request, String org, String topicId, JsonObject message) {
        JsonArray topics = byOrganization(request, "topics", org).getAsJsonArray();
        message.addProperty("to", "Customer Service");
        for (JsonElement topic : topics) {
            if (StubData.text(topic, "id").equals(topicId)) {
                message.addProperty("topic", StubData.text(topic, "name"));
                return null;
            }
        }
        return topics.size() == 0 && topicId.isEmpty() ? null : "no topic " + topicId;
    }

    /**
     * Keeps the message's attachments if they fit the organization's rules.
     */
    private static String attachments(Request request, String org, String patient, Element body, JsonObject message) {
        NodeList list = body.getElementsByTagName("Attachment");
        JsonArray kept = new JsonArray();
        message.add("attachments", kept);
        if (list.getLength() == 0) {
            return null;
        }
        JsonElement rules = table(request, "attachmentSettings").get(org);
        if (rules == null || !securityPoints(request, patient).contains("IMAGEUPLOAD") || list.getLength() > rules.getAsJsonObject().get("maxAttachments").getAsInt()) {
            return "attachments not allowed";
        }
        for (int i = 0; i < list.getLength(); i++) {
            Element attachment = (Element) list.item(i);
            String fileType = field(attachment, "FileType").toLowerCase();
            byte[] data;
            try {
                data = Base64.getDecoder().decode(field(attachment, "Base64Data"));
            } catch (IllegalArgumentException e) {
                return "attachment " + (i + 1) + " is not base 64";
            }
            boolean image = contains(rules, "imageExtensions", fileType);
            boolean video = contains(rules, "videoExtensions", fileType);
            long max = rules.getAsJsonObject().get(image ? "maxImageSize" : "maxVideoSize").getAsLong();
            if (!image && !video || data.length > max) {
                return "attachment " + (i + 1) + " of type " + fileType + " and " + data.length + " bytes is not allowed";
            }
            JsonObject stored = new JsonObject();
            stored.addProperty("fileType", fileType);
            stored.addProperty("label", field(attachment, "Label"));
            stored.addProperty("size", data.length);
            stored.addProperty("data", field(attachment, "Base64Data"));
            kept.add(stored);
        }
        return null;
    }

    private static Response document(Request request) throws Exception {
        String patient = patient(request);
        Element body = xml(request);
        String id = field(body, "DocumentID");
        String org = field(body, "OrganizationID");
        JsonElement documents = table(request, "documents").get(patient);
        JsonElement document = documents == null ? null : documents.getAsJsonObject().get(id);
        if (document == null || !org.isEmpty() && !org.equals(StubData.text(document, "organization"))) {
            return Response.status(404, "no document " + id);
        }
        return Response.xml("<GetDocumentResponse>" + element("FileName", StubData.text(document, "fileName"))
                + element("DisplayName", StubData.text(document, "displayName")) + element("Extension", StubData.text(document, "extension"))
                + element("Data", StubData.text(document, "data")) + "</GetDocumentResponse>");
    }

    /**
     * The recipients, subjects and attachment rules of the organization, in an element of the name.
     */
    private static String settings(Request request, String org, String name) {
        StringBuilder xml = new StringBuilder("<" + name + ">").append(attachmentSettings(request, org)).append("<Recipients>");
        for (JsonElement recipient : byOrganization(request, "recipients", org).getAsJsonArray()) {
            xml.append("<Recipient>").append(element("ID", StubData.text(recipient, "id"))).append(element("ProviderID", StubData.text(recipient, "providerId")))
                    .append(element("Name", StubData.text(recipient, "name"))).append("</Recipient>");
        }
        xml.append("</Recipients><ExternalRecipients/><Subjects>");
        for (JsonElement subject : byOrganization(request, "subjects", org).getAsJsonArray()) {
            xml.append("<Subject>").append(element("ID", StubData.text(subject, "id"))).append(element("Name", StubData.text(subject, "name"))).append("</Subject>");
        }
        return xml.append("</Subjects></").append(name).append(">").toString();
    }

    /**
     * The organization's attachment rules; empty when it takes no attachments.
     */
    private static String attachmentSettings(Request request, String org) {
        JsonElement rules = table(request, "attachmentSettings").get(org);
        if (rules == null) {
            return "";
        }
        JsonObject r = rules.getAsJsonObject();
        return "<AttachmentSettings>" + element("MaxAttachments", r.get("maxAttachments").getAsString())
                + element("AllowsPhotos", r.get("allowsPhotos").getAsString()) + element("AllowsVideos", r.get("allowsVideos").getAsString())
                + list("ImageExtensions", r.getAsJsonArray("imageExtensions")) + list("VideoExtensions", r.getAsJsonArray("videoExtensions"))
                + element("MaxImageSize", r.get("maxImageSize").getAsString()) + element("MaxVideoSize", r.get("maxVideoSize").getAsString())
                + "</AttachmentSettings>";
    }

    private static String list(String name, JsonArray values) {
        StringBuilder xml = new StringBuilder("<" + name + ">");
        for (JsonElement value : values) {
            xml.append(element("Extension", value.getAsString()));
        }
        return xml.append("</").append(name).append(">").toString();
    }

    /**
     * The organization a message goes to: the one asked (IsExternal, OrgID), else the one whose
     * URL the request went to; refused with 404 for one the data doesn't know.
     */
    private static String messagingOrganization(Request request, Element body) {
        String org = "true".equals(field(body, "IsExternal")) ? field(body, "OrgID") : request.orgId();
        if (table(request, "recipients").get(org) == null) {
            throw new Request.Refused(404, "no organization " + org);
        }
        return org;
    }

    private static JsonElement byOrganization(Request request, String table, String org) {
        JsonElement value = table(request, table).get(org);
        return value != null ? value : table.equals("headers") ? new JsonPrimitive("") : new JsonArray();
    }

    /**
     * A table of messages.json, such as "recipients" by organization.
     */
    private static JsonObject table(Request request, String name) {
        return request.data().get("messages").getAsJsonObject().getAsJsonObject(name);
    }

    /**
     * The patient's messages, which a sent one joins.
     */
    private static JsonArray messages(Request request, String patient) {
        JsonObject all = table(request, "messages");
        synchronized (all) {
            if (!all.has(patient)) {
                all.add(patient, new JsonArray());
            }
            return all.getAsJsonArray(patient);
        }
    }

    private static JsonObject message(Request request, String patient, String id) {
        for (JsonElement message : messages(request, patient)) {
            if (StubData.text(message, "id").equals(id)) {
                return message.getAsJsonObject();
            }
        }
        throw new Request.Refused(404, "no message " + id);
    }

    /**
     * The patient of the request's X-Epic-PatientIndex among the user's.
     */
    private static String patient(Request request) {
        String index = request.header("X-Epic-PatientIndex");
        return request.data().patientAt(request.userId(), index == null ? "-1" : index);
    }

    private static String medicalAdvicePatient(Request request) {
        String patient = patient(request);
        if (!securityPoints(request, patient).contains("MEDICALADVICE")) {
            throw new Request.Refused(403, "no medical advice for " + patient);
        }
        return patient;
    }

    private static List<String> securityPoints(Request request, String patient) {
        List<String> points = new ArrayList<>();
        for (JsonElement point : request.data().get("patients").getAsJsonObject().getAsJsonObject(patient).getAsJsonArray("securityPoints")) {
            points.add(point.getAsString());
        }
        return points;
    }

    private static boolean contains(JsonElement rules, String name, String value) {
        for (JsonElement item : rules.getAsJsonObject().getAsJsonArray(name)) {
            if (item.getAsString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static Element xml(Request request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.body().getBytes(StandardCharsets.UTF_8)));
        return document.getDocumentElement();
    }

    /**
     * The text of the first element of the name below the element; empty when there is none.
     */
    private static String field(Element parent, String name) {
        NodeList found = parent.getElementsByTagName(name);
        return found.getLength() == 0 ? "" : found.item(0).getTextContent();
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + LoginRoutes.escape(value) + "</" + name + ">";
    }
}
