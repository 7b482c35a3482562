/*
 * Part of the stand-in for the patient portal's server (see StubServer).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One route: a method and a path pattern, below the organization's id, and what answers it.
 */
public final class Route {
    /**
     * Answers a request.
     */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private final String method;
    private final Pattern path;
    private final Handler handler;

    /**
     * @param method GET, POST, or null for any
     * @param path   a regular expression for the path after "/{orgId}/", groups become
     *               {@link Request#group(int)}
     */
    public Route(String method, String path, Handler handler) {
        this.method = method;
        this.path = Pattern.compile(path);
        this.handler = handler;
    }

    static void dispatch(List<Route> routes, StubServer server, HttpExchange exchange) throws IOException {
        Response response;
        try {
            String full = exchange.getRequestURI().getRawPath();
            server.log(exchange.getRequestMethod() + " " + full);
            String[] parts = full.replaceFirst("^/", "").split("/", 2);
            String orgId = parts.length == 2 ? parts[0] : "";
            String rest = parts.length == 2 ? parts[1] : parts[0];
            response = Response.status(404, "no route for " + exchange.getRequestMethod() + " " + full);
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(route.path.pattern().startsWith("/") ? full : rest);
                if ((route.method == null || route.method.equals(exchange.getRequestMethod())) && matcher.matches()) {
                    response = route.handler.handle(new Request(server, exchange, orgId, matcher));
                    break;
                }
            }
        } catch (Request.Refused refused) {
            response = Response.status(refused.status, refused.getMessage());
        } catch (Exception e) {
            response = Response.status(500, String.valueOf(e));
        }
        byte[] body = response.body;
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        if (response.location != null) {
            exchange.getResponseHeaders().set("Location", response.location);
        }
        exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
