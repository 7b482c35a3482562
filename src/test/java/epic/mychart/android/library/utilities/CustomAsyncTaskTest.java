/*
 * Tests CustomAsyncTask's GET requests against a local JDK HttpServer, and tests
 * XmlRequestBuilder's request bodies. Before each test, the server is started on a free port, and
 * MyChartManager's server URL is pointed at it. The server's handler records the request path and
 * body into the seen map and answers by path. Each request test passes a callback that stores
 * either the parsed response or the ServerError in one AtomicReference, and then awaits it. The
 * last test builds an XML body by hand and checks its namespace and escaping.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerError;
import epic.mychart.android.library.telemedicine.GetProviderStatusResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import testsupport.TestSession;

@RunWith(RobolectricTestRunner.class)
public class CustomAsyncTaskTest {
    private HttpServer server;
    /**
     * The handler runs on the server's own threads while the test reads this map, so a concurrent
     * map is used.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // when the URL is set below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context matches every path under the 2013 service prefix of the organization, so the
        // handler sees the full request path.
        server.createContext("/ORG1/api_2013/", exchange -> {
            seen.put("path", exchange.getRequestURI().getPath());
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only a path ending in the visit id V-1 is answered with success; any other id gets
            // an error.
            boolean known = exchange.getRequestURI().getPath().endsWith("/V-1");
            byte[] answer = ("<GetProviderStatusResponse><IsProviderConnected>true</IsProviderConnected></GetProviderStatusResponse>")
                    .getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that the 500 answer has no body, so only the success
            // case writes one.
            exchange.sendResponseHeaders(known ? 200 : 500, known ? answer.length : -1);
            if (known) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        // The URL ends in "/ORG1", which lines up the task's request paths with the context set up
        // above.
        MyChartManager.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/ORG1");
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, which frees the port before the next test starts
        // it again.
        server.stop(0);
    }

    /**
     * Success and failure both write to the same reference, so a test can await any outcome and
     * then cast it to the type it expects.
     */
    private static ResultCallback<GetProviderStatusResponse> into(AtomicReference<Object> result) {
        return new ResultCallback<GetProviderStatusResponse>() {
            @Override
            public void onSuccess(GetProviderStatusResponse response) {
                result.set(response);
            }

            @Override
            public void onFailure(ServerError error) {
                result.set(error);
            }
        };
    }

    @Test
    public void aGetReadsTheAnswerIntoTheResponseClass() {
        AtomicReference<Object> result = new AtomicReference<>();
        CustomAsyncTask<GetProviderStatusResponse> task = new CustomAsyncTask<>(into(result));
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);
        // The request path joins the namespace's service prefix, the service name and each given
        // argument as a path segment.
        task.executeGet("Telemedicine/GetProviderStatus", new String[]{"V-1"}, GetProviderStatusResponse.class, "GetProviderStatusResponse", 0);
        assertTrue(((GetProviderStatusResponse) TestSession.await(result::get)).getProviderConnected());
        // The recorded path shows how the request URL was built: the server URL, then api_2013 for
        // the 2013 namespace, then the service and the argument.
        assertEquals("/ORG1/api_2013/Telemedicine/GetProviderStatus/V-1", seen.get("path"));
    }

    @Test
    public void anErrorStatusReachesTheFailure() {
        AtomicReference<Object> result = new AtomicReference<>();
        CustomAsyncTask<GetProviderStatusResponse> task = new CustomAsyncTask<>(into(result));
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);
        task.executeGet("Telemedicine/GetProviderStatus", new String[]{"V-2"}, GetProviderStatusResponse.class, "GetProviderStatusResponse", 0);
        // V-2 gets the 500 answer, and its status code reaches onFailure inside the ServerError.
        assertEquals(500, ((ServerError) TestSession.await(result::get)).getStatusCode());
    }

    @Test
    public void theRequestBodyIsEscapedAndInTheServicesNamespace() throws Exception {
        XmlRequestBuilder builder = new XmlRequestBuilder(CustomAsyncTask.Namespace.MyChart_2011_Service);
        builder.startDocument();
        builder.startElement("Message");
        builder.addElement("Body", "a < b & \"c\"");
        builder.addElement("Empty", null);
        builder.endElement("Message");
        builder.endDocument();
        String xml = builder.toString();
        // The namespace's URI is written as the default xmlns on the first element opened after
        // startDocument.
        assertTrue(xml, xml.contains("<Message xmlns=\"" + CustomAsyncTask.Namespace.MyChart_2011_Service.getUri() + "\">"));
        // The less-than sign and the ampersand are escaped in element text, while double quotes
        // are written as they are.
        assertTrue(xml, xml.contains("<Body>a &lt; b &amp; \"c\"</Body>"));
        // Adding an element with a null value must not write the word "null" into the body.
        assertFalse(xml, xml.contains("null"));
        // XmlParserUtil.element wraps a value in its tag and escapes the ampersand the same way
        // the builder does.
        assertEquals("<Subject>x &amp; y</Subject>", XmlParserUtil.element("Subject", "x & y"));
    }
}
