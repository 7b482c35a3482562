/*
 * Part of the stand-in for the patient portal's server (see StubServer).
 */
package stubs;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

/**
 * An answer: a status, a content type and a body.
 */
public final class Response {
    final int status;
    final String contentType;
    final byte[] body;
    String location;

    private Response(int status, String contentType, String body) {
        this(status, contentType, (body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
    }

    private Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Response json(Object value) {
        return new Response(200, "application/json; charset=utf-8", value instanceof String ? (String) value : new Gson().toJson(value));
    }

    public static Response xml(String xml) {
        return new Response(200, "text/xml; charset=utf-8", xml);
    }

    public static Response png(byte[] png) {
        return new Response(200, "image/png", png);
    }

    public static Response html(String html) {
        return new Response(200, "text/html; charset=utf-8", html);
    }

    /**
     * Sends the browser on to another address.
     */
    public static Response redirect(String location) {
        Response response = new Response(302, "text/plain; charset=utf-8", "");
        response.location = location;
        return response;
    }

    public static Response status(int status, String message) {
        return new Response(status, "text/plain; charset=utf-8", message);
    }
}
