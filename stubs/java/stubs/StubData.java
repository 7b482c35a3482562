/*
 * Part of the stand-in for the patient portal's server (see StubServer).
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The server's data: each data file of the folder, by its name without ".json", held in memory
 * and changed by the requests; the files themselves are not written. Also the login sessions.
 */
public final class StubData {
    private final Map<String, JsonElement> files = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();

    static StubData load(Path dir) throws IOException {
        StubData data = new StubData();
        if (!Files.isDirectory(dir)) {
            return data;
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : entries) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    String name = file.getFileName().toString();
                    data.files.put(name.substring(0, name.length() - 5), JsonParser.parseReader(reader));
                }
            }
        }
        return data;
    }

    /**
     * The data of one file, which the caller may change; null when there is no such file.
     */
    public synchronized JsonElement get(String name) {
        return files.get(name);
    }

    /**
     * Adds a data file that requests make, such as the tokens a sign-on page gives.
     */
    public synchronized void put(String name, JsonElement value) {
        files.put(name, value);
    }

    /**
     * Opens a session for the user and returns its token.
     */
    public synchronized String openSession(String userId) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, userId);
        return token;
    }

    public synchronized void closeSession(String token) {
        sessions.remove(token);
    }

    /**
     * The ids of the patients whose records the user may open, in the user's order (a path's
     * {PatientIndex} is a position in it).
     */
    public synchronized List<String> patientIds(String userId) {
        List<String> ids = new ArrayList<>();
        JsonElement user = files.get("users") == null ? null : files.get("users").getAsJsonObject().get(userId);
        if (user != null) {
            for (JsonElement id : user.getAsJsonObject().getAsJsonArray("patients")) {
                ids.add(id.getAsString());
            }
        }
        return ids;
    }

    /**
     * The object's text of that name; empty when it has none.
     */
    static String text(JsonElement object, String name) {
        JsonElement value = object.getAsJsonObject().get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * The patient at the index of the user's list (-1: the user's own record, the first); refused
     * with 404 when there is none.
     */
    public String patientAt(String userId, String index) {
        List<String> ids = patientIds(userId);
        try {
            int i = Integer.parseInt(index);
            return ids.get(i == -1 ? 0 : i);
        } catch (RuntimeException e) {
            throw new Request.Refused(404, "no patient " + index);
        }
    }

    synchronized String sessionUser(String token) {
        return sessions.get(token);
    }
}
