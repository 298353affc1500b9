package calendarapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the calendar API server that the widgets read (apiUrl + /getFolderList and
 * /searchRequest), which can't be had here. It serves the calendars and appointments that its
 * caller gives it, on 127.0.0.1, to requests that carry its token.
 */
public class CalendarApiServer {
    private final Gson gson = new Gson();
    private final String token;
    private final JsonObject root = new JsonObject();
    private final JsonArray appointments = new JsonArray();
    private HttpServer server;

    public CalendarApiServer(String token) {
        this.token = token;
        root.addProperty("id", "1");
        root.addProperty("name", "USER_ROOT");
        root.add("folder", new JsonArray());
        root.add("link", new JsonArray());
    }

    /** A calendar of the user's; a checked one carries '#' in its flags. */
    public void addFolder(String id, String name, boolean checked, int color) {
        JsonObject folder = calendar(id, name, checked);
        folder.addProperty("color", color);
        root.getAsJsonArray("folder").add(folder);
    }

    /** A calendar shared with the user; its appointments name it as zid:rid. */
    public void addLink(String id, String name, String zid, int rid, boolean checked, String rgb) {
        JsonObject link = calendar(id, name, checked);
        link.addProperty("zid", zid);
        link.addProperty("rid", rid);
        link.addProperty("rgb", rgb);
        root.getAsJsonArray("link").add(link);
    }

    private static JsonObject calendar(String id, String name, boolean checked) {
        JsonObject calendar = new JsonObject();
        calendar.addProperty("id", id);
        calendar.addProperty("name", name);
        calendar.addProperty("f", checked ? "#" : "");
        return calendar;
    }

    /** An appointment in folder l, with an instance at each of the given start times. */
    public void addAppointment(String l, String invId, String name, long duration, boolean allDay, long... starts) {
        JsonObject appointment = new JsonObject();
        appointment.addProperty("l", l);
        appointment.addProperty("invId", invId);
        appointment.addProperty("name", name);
        appointment.addProperty("dur", duration);
        appointment.addProperty("allDay", allDay);
        JsonArray instances = new JsonArray();
        for (long start : starts) {
            JsonObject instance = new JsonObject();
            instance.addProperty("s", start);
            instances.add(instance);
        }
        appointment.add("inst", instances);
        appointments.add(appointment);
    }

    /** Starts on a free port and returns the base url, the app's apiUrl. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/getFolderList", exchange -> handle(exchange, false));
        server.createContext("/searchRequest", exchange -> handle(exchange, true));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean search) throws IOException {
        JsonObject body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        JsonObject answer = new JsonObject();
        int status = 200;
        if (!token.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer.addProperty("error", "Unauthorized");
        } else if (search) {
            answer.add("appointments", search(body));
        } else {
            JsonArray result = new JsonArray();
            result.add(root);
            answer.add("result", result);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The appointments of the queried folders, each with its instances that start in the range. */
    private JsonArray search(JsonObject body) {
        List<String> folderIds = new ArrayList<>(Arrays.asList(body.get("query").getAsString().replace("inid:", "").split(" OR ")));
        // A shared calendar is asked for by its own id, and its appointments name it as zid:rid.
        for (JsonElement element : root.getAsJsonArray("link")) {
            JsonObject link = element.getAsJsonObject();
            if (folderIds.contains(link.get("id").getAsString())) {
                folderIds.add(link.get("zid").getAsString() + ":" + link.get("rid").getAsString());
            }
        }
        long start = body.get("calExpandInstStart").getAsLong();
        long end = body.get("calExpandInstEnd").getAsLong();
        int offset = body.get("offset").getAsInt();
        int limit = body.get("limit").getAsInt();

        JsonArray found = new JsonArray();
        for (JsonElement element : appointments) {
            JsonObject appointment = element.getAsJsonObject().deepCopy();
            if (!folderIds.contains(appointment.get("l").getAsString())) continue;
            JsonArray instances = new JsonArray();
            for (JsonElement instance : appointment.getAsJsonArray("inst")) {
                long s = instance.getAsJsonObject().get("s").getAsLong();
                if (s >= start && s <= end) instances.add(instance);
            }
            if (instances.isEmpty()) continue;
            appointment.add("inst", instances);
            found.add(appointment);
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < found.size() && page.size() < limit; i++) {
            page.add(found.get(i));
        }
        return page;
    }
}
