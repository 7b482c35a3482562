/*
 * Stand-in for the patient portal's server, which can't be had: a small working replacement on
 * 127.0.0.1, plain JDK. It serves the phonebook of organizations and the web services that the
 * app's requests name, from the data files in stubs/data, which it reads at start and changes as
 * requests come.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The server: each area of the portal adds its routes here. A request's path starts with the
 * organization's id, as the phonebook gives each organization its own URL below this server.
 */
public class StubServer {
    private final HttpServer server;
    private final StubData data;
    private final List<Route> routes = new ArrayList<>();
    private final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());

    private StubServer(HttpServer server, StubData data) {
        this.server = server;
        this.data = data;
    }

    /**
     * Starts a server on 127.0.0.1 at the port (0 for any free one) with the data files of the
     * folder.
     */
    public static StubServer start(int port, Path dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer stub = new StubServer(http, StubData.load(dataDir));
        stub.addRoutes();
        http.createContext("/", exchange -> Route.dispatch(stub.routes, stub, exchange));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return stub;
    }

    /**
     * With the data of stubs/data, below the folder that the system property stubs.data names or
     * the current one.
     */
    public static StubServer start(int port) throws IOException {
        return start(port, dataDir());
    }

    /**
     * The folder of the data files (see start).
     */
    public static Path dataDir() {
        return Paths.get(System.getProperty("stubs.data", "stubs/data"));
    }

    private void addRoutes() {
        LoginRoutes.add(this);
        NowRoutes.add(this);
        CareTeamRoutes.add(this);
        HomePageRoutes.add(this);
        CovidRoutes.add(this);
        TestResultRoutes.add(this);
        MessagesRoutes.add(this);
        PushRoutes.add(this);
        FlowsheetRoutes.add(this);
        AlertRoutes.add(this);
        AppointmentRoutes.add(this);
        AccountRoutes.add(this);
        GoogleFitRoutes.add(this);
        GoogleStandInRoutes.add(this);
        LoginPageRoutes.add(this);
        RestrictedAccessRoutes.add(this);
        FeaturePageRoutes.add(this);
    }

    void add(Route route) {
        routes.add(route);
    }

    /**
     * The requests answered so far, as "METHOD /path", oldest first: the server's access log.
     */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    void log(String request) {
        requests.add(request);
    }

    public StubData getData() {
        return data;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The server's own address, http://127.0.0.1:port/
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub portal server at " + stub.getBaseUrl());
        Thread.currentThread().join();
    }
}
