/*
 * Not the portal: a plain stand-in for Google's token service and Google Fit's data, which can't
 * be had. It trades the auth codes and refresh tokens of stubs/data/googlefit.json for access
 * tokens, and answers Google Fit's data set reads from the readings there. The app reaches it
 * through the GoogleFitApi URL preferences.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class GoogleStandInRoutes {
    private static final int ACCESS_TOKEN_SECONDS = 3600;

    private GoogleStandInRoutes() {
    }

    static void add(StubServer server) {
        server.add(new Route("POST", "/google/token", GoogleStandInRoutes::token));
        server.add(new Route("GET", "/google/fitness/dataSources/derived:([^:/]+):[^/]*/datasets/(\\d+)-(\\d+)", GoogleStandInRoutes::dataSet));
    }

    private static JsonObject fit(Request request) {
        return request.data().get("googlefit").getAsJsonObject();
    }

    /**
     * OAuth's token endpoint: an authorization_code grant gives a refresh and an access token, a
     * refresh_token grant a new access token; the client must be the app's.
     */
    private static Response token(Request request) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.body().split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        JsonObject client = fit(request).getAsJsonObject("client");
        if (!client.get("id").getAsString().equals(form.get("client_id")) || !client.get("secret").getAsString().equals(form.get("client_secret"))) {
            throw new Request.Refused(401, "invalid_client");
        }
        JsonObject answer = new JsonObject();
        JsonElement account;
        if ("authorization_code".equals(form.get("grant_type"))) {
            account = fit(request).getAsJsonObject("authCodes").remove(String.valueOf(form.get("code")));
            if (account != null) {
                String refresh = UUID.randomUUID().toString();
                fit(request).getAsJsonObject("refreshTokens").add(refresh, account);
                answer.addProperty("refresh_token", refresh);
            }
        } else {
            account = fit(request).getAsJsonObject("refreshTokens").get(String.valueOf(form.get("refresh_token")));
        }
        if (account == null) {
            throw new Request.Refused(400, "invalid_grant");
        }
        String access = UUID.randomUUID().toString();
        fit(request).getAsJsonObject("accessTokens").add(access, account);
        answer.addProperty("access_token", access);
        answer.addProperty("expires_in", ACCESS_TOKEN_SECONDS);
        return Response.json(answer.toString());
    }

    /**
     * Google Fit's data set of a data type's source: the account's readings in the time range (in
     * nanoseconds), one point each.
     */
    private static Response dataSet(Request request) throws Exception {
        String auth = String.valueOf(request.header("Authorization"));
        JsonElement account = fit(request).getAsJsonObject("accessTokens").get(auth.replaceFirst("^Bearer ", ""));
        if (account == null) {
            throw new Request.Refused(401, "invalid access token");
        }
        String dataType = request.group(1);
        long start = TimeUnit.NANOSECONDS.toMillis(Long.parseLong(request.group(2)));
        long end = TimeUnit.NANOSECONDS.toMillis(Long.parseLong(request.group(3)));
        JsonArray points = new JsonArray();
        JsonElement readings = fit(request).getAsJsonObject("fitness").getAsJsonObject(account.getAsString()).get(dataType);
        for (JsonElement reading : readings == null ? new JsonArray() : readings.getAsJsonArray()) {
            long time = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(reading.getAsJsonObject().get("daysAgo").getAsLong());
            if (time > start && time <= end) {
                JsonArray values = new JsonArray();
                for (JsonElement value : reading.getAsJsonObject().getAsJsonArray("values")) {
                    JsonObject fp = new JsonObject();
                    fp.add("fpVal", value);
                    values.add(fp);
                }
                JsonObject point = new JsonObject();
                point.addProperty("startTimeNanos", String.valueOf(TimeUnit.MILLISECONDS.toNanos(time)));
                point.addProperty("dataTypeName", dataType);
                point.add("value", values);
                points.add(point);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("minStartTimeNs", request.group(2));
        answer.addProperty("maxEndTimeNs", request.group(3));
        answer.add("point", points);
        return Response.json(answer.toString());
    }
}
