/*
 * Runs a real JDK HTTP server on a loopback port and builds a UserContext from proxy user and
 * organization objects that point at it. It then sends the push notification detail request
 * through its listeners. The handler records the auth header, site header and body in a shared
 * map. It answers 200 with JSON when the body names ID 42, and 404 with no body otherwise. await
 * alternates short sleeps with draining the main looper until a listener has set its reference.
 */
package com.brivitra.patientengagement.core.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import epic.mychart.android.library.pushnotifications.PushNotificationResponse;
import epic.mychart.android.library.pushnotifications.PushNotificationServiceProvider;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private HttpServer server;
    /**
     * Written on the server's own thread and read by the test thread, so a concurrent map is used.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api_2019/pushnotification/pushnotificationDetails", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // String.valueOf turns a missing header into the text null, because ConcurrentHashMap
            // refuses null values.
            seen.put("auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            seen.put("site", String.valueOf(exchange.getRequestHeaders().getFirst("X-Epic-WebsiteName")));
            seen.put("body", body);
            // The body is matched as raw text, so the key and value must appear exactly this way
            // with no spaces.
            byte[] answer = body.contains("\"PushNotificationID\":\"42\"")
                    ? "{\"PushNotification\":{\"DeepLinkURL\":\"epichttp://messages\",\"PushNotificationID\":\"42\"}}".getBytes(StandardCharsets.UTF_8)
                    : new byte[0];
            // A length of -1 tells HttpExchange that no body follows; 200 uses the answer's exact
            // byte length.
            exchange.sendResponseHeaders(answer.length == 0 ? 404 : 200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            // Closing ends the exchange; without it the client would keep waiting for the
            // response.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }

    private UserContext context() {
        // The port is only known after the server has bound, so the base URL is built per call.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        // Answers the base URL, token and identifier; any other method returns false if it returns
        // boolean and null otherwise.
        IPEUser user = (IPEUser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IPEUser.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getWebServiceUrl": return base;
                case "getToken": return "T0K";
                case "getIdentifier": return "u1";
                default: return m.getReturnType() == boolean.class ? false : null;
            }
        });
        // Answers only the website name and the identifier; every other method gives null.
        IPEOrganization org = (IPEOrganization) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IPEOrganization.class}, (p, m, a) ->
                m.getName().equals("getWebsiteName") ? "portal" : m.getName().equals("getIdentifier") ? "o1" : null);
        return new UserContext(org, user);
    }

    /**
     * Gives up after 500 rounds of 10 ms, about five seconds, leaving the reference null for the
     * assertion to report.
     */
    private static void await(AtomicReference<?> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theProviderSendsTheRequestAndParsesTheAnswer() throws Exception {
        AtomicReference<PushNotificationResponse> answer = new AtomicReference<>();
        // Both listeners are set before run; here the error listener ignores errors, so a failure
        // shows up as a null answer.
        PushNotificationServiceProvider.getService().getDetails(context(), "42")
                .setCompleteListener(answer::set).setErrorListener(e -> { }).run();
        await(answer);
        assertEquals("epichttp://messages", answer.get().getPushNotification().getDeepLinkUrl());
        // The token is sent after a fixed scheme word in the Authorization header, and the site
        // header carries the organization's website name.
        assertEquals("MyChart T0K", seen.get("auth"));
        assertEquals("portal", seen.get("site"));
    }

    @Test
    public void anErrorStatusReachesTheErrorListener() throws Exception {
        AtomicReference<WebServiceFailedException> error = new AtomicReference<>();
        AtomicReference<Object> result = new AtomicReference<>();
        // ID 7 does not match the handler's check, so the server answers 404 with no body.
        PushNotificationServiceProvider.getService().getDetails(context(), "7")
                .setCompleteListener(result::set).setErrorListener(error::set).run();
        await(error);
        // The status is expected to map to WebUnknownError with the code in the message, and the
        // complete listener is never called.
        assertEquals(WebServiceExceptionType.WebUnknownError, error.get().getType());
        assertTrue(error.get().getMessage().contains("404"));
        assertNull(result.get());
    }
}
