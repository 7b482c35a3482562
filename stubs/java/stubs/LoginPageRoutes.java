/*
 * Part of the stand-in for the patient portal's server (see StubServer): each organization's
 * login page, its login configuration file (XML) and its login information (JSON), from
 * stubs/data/loginpages.json.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The login configuration file at "{org}/loginpage/configuration.xml", the page's images beside
 * it, and the service "api_2021/getLoginInformation". Addresses of the data below the
 * organization's URL are given in full.
 */
final class LoginPageRoutes {
    private static final String CONFIGURATION = "loginpage/configuration.xml";

    private LoginPageRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("GET", "loginpage/configuration\\.xml", LoginPageRoutes::configuration));
        server.add(new Route("POST", "api_2021/getLoginInformation", LoginPageRoutes::loginInformation));
        server.add(new Route("GET", "(loginpage/.+\\.png)", LoginPageRoutes::image));
    }

    /**
     * The phonebook element that gives the organization's configuration file, or "" when it has
     * none.
     */
    static String configurationElement(Request request, String orgId) {
        JsonObject page = page(request, orgId);
        return page == null || !page.has("configuration") ? ""
                : "<loginConfigUrl>" + LoginRoutes.escape(request.server().getBaseUrl() + orgId + "/" + CONFIGURATION) + "</loginConfigUrl>";
    }

    private static JsonObject page(Request request, String orgId) {
        JsonElement page = request.data().get("loginpages").getAsJsonObject().get(orgId);
        return page == null ? null : page.getAsJsonObject();
    }

    private static Response configuration(Request request) {
        JsonObject page = page(request, request.orgId());
        if (page == null || !page.has("configuration")) {
            throw new Request.Refused(404, "no login configuration for " + request.orgId());
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><LoginConfiguration>");
        for (Map.Entry<String, JsonElement> value : page.getAsJsonObject("configuration").entrySet()) {
            String text = value.getKey().endsWith("Url") ? url(request, value.getValue().getAsString()) : value.getValue().getAsString();
            xml.append('<').append(value.getKey()).append('>').append(LoginRoutes.escape(text)).append("</").append(value.getKey()).append('>');
        }
        return Response.xml(xml.append("</LoginConfiguration>").toString());
    }

    /**
     * An image that the organization's page names (its logo, background or a login method's icon):
     * a small solid square, of a colour that its name gives.
     */
    private static Response image(Request request) throws IOException {
        JsonObject page = page(request, request.orgId());
        if (page == null || !page.toString().contains("\"" + request.group(1) + "\"")) {
            throw new Request.Refused(404, "no image " + request.group(1));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        BufferedImage square = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            square.setRGB(i % 8, i / 8, request.group(1).hashCode() & 0xFFFFFF);
        }
        ImageIO.write(square, "png", png);
        return Response.png(png.toByteArray());
    }

    /**
     * The banner, and the login methods for the applications that the request names.
     */
    private static Response loginInformation(Request request) throws Exception {
        if (!request.data().get("organizations").getAsJsonObject().getAsJsonObject("organizations").has(request.orgId())) {
            throw new Request.Refused(404, "no organization " + request.orgId());
        }
        Set<String> applications = new HashSet<>();
        JsonElement asked = request.json().get("SupportedApplications");
        if (asked != null) {
            asked.getAsJsonArray().forEach(application -> applications.add(application.getAsString()));
        }
        JsonObject page = page(request, request.orgId());
        JsonObject answer = new JsonObject();
        if (page != null && page.has("banner")) {
            JsonObject banner = page.getAsJsonObject("banner");
            JsonObject out = new JsonObject();
            out.addProperty("Type", banner.get("type").getAsString());
            out.addProperty("ShortText", banner.get("shortText").getAsString());
            out.add("LongText", banner.get("longText"));
            out.add("LongTextHtml", banner.get("html"));
            if (banner.has("feature")) {
                out.add("Feature", feature(request, banner.getAsJsonObject("feature")));
            }
            answer.add("Banner", out);
        }
        JsonArray methods = new JsonArray();
        for (JsonElement element : list(page, "methods")) {
            JsonObject method = element.getAsJsonObject();
            boolean offered = false;
            for (JsonElement application : method.getAsJsonArray("applications")) {
                offered |= applications.contains(application.getAsString());
            }
            if (offered) {
                JsonObject out = new JsonObject();
                out.add("Name", method.get("name"));
                out.addProperty("Uri", url(request, method.get("uri").getAsString()));
                if (method.has("icon")) {
                    out.addProperty("IconUrl", url(request, method.get("icon").getAsString()));
                }
                methods.add(out);
            }
        }
        answer.add("Methods", methods);
        answer.add("Features", features(request, list(page, "features")));
        answer.add("SupportFeatures", features(request, list(page, "supportFeatures")));
        return Response.json(answer);
    }

    private static JsonArray list(JsonObject page, String name) {
        return page == null || !page.has(name) ? new JsonArray() : page.getAsJsonArray(name);
    }

    private static JsonArray features(Request request, JsonArray features) {
        JsonArray out = new JsonArray();
        for (JsonElement feature : features) {
            out.add(feature(request, feature.getAsJsonObject()));
        }
        return out;
    }

    private static JsonObject feature(Request request, JsonObject feature) {
        JsonObject item = new JsonObject();
        item.addProperty("Name", feature.get("name").getAsString());
        item.addProperty("Uri", url(request, feature.get("uri").getAsString()));
        return item;
    }

    /**
     * An address below the organization's URL in full; one with a scheme as it is.
     */
    private static String url(Request request, String path) {
        return path.contains(":") ? path : request.server().getBaseUrl() + request.orgId() + "/" + path;
    }
}
