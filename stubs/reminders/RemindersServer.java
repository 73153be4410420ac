// Stand-in for the reminders server (outside this project) that RecApi talks to. Reminders live in
// memory, seeded from a JSON file shaped as GET answers. Start: see README (port: reminders.port).
package reminders;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemindersServer {
    private final JSONArray reminders;
    private final HttpServer http;

    public RemindersServer(int port, String seedJson) throws Exception {
        reminders = new JSONObject(seedJson).getJSONArray("reminders");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/reminders", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** GET /reminders, or POST /reminders/{id}/done with an optional {"rule","at_local"} body. */
    private synchronized void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        String method = ex.getRequestMethod(), out = "{\"error\":\"not found\"}";
        int code = 404;
        try {
            if (path.length == 2 && method.equals("GET")) {
                code = 200;
                out = new JSONObject().put("reminders", reminders).toString();
            } else if (path.length == 4 && path[3].equals("done") && method.equals("POST")) {
                for (int i = 0; i < reminders.length(); i++) {
                    JSONObject r = reminders.getJSONObject(i);
                    if (!path[2].equals(r.optString("id"))) continue;
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    done(r, body.isBlank() ? "none" : new JSONObject(body).optString("rule", "none"));
                    code = 200;
                    out = r.toString();
                    break;
                }
            }
        } catch (Exception e) {
            code = 400;
            out = JSONObject.quote(String.valueOf(e.getMessage()));
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** A repeating rule moves next_at one period ahead; any other finishes the reminder. */
    private static void done(JSONObject r, String rule) throws Exception {
        String at = r.optString("next_at");
        LocalDateTime next = at.length() < 19 ? null : LocalDateTime.parse(at.substring(0, 19));
        if (next == null || !rule.matches("daily|weekly|monthly")) {
            r.put("status", "done");
            return;
        }
        next = rule.equals("daily") ? next.plusDays(1) : rule.equals("weekly") ? next.plusWeeks(1) : next.plusMonths(1);
        r.put("next_at", next.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "Z");
    }

    public static void main(String[] args) throws Exception {
        String seed = Files.readString(Paths.get(args.length > 0 ? args[0] : "stubs/reminders/reminders.json"));
        RemindersServer s = new RemindersServer(Integer.parseInt(System.getProperty("reminders.port", "8080")), seed);
        System.out.println("reminders server on http://127.0.0.1:" + s.port() + "/");
    }
}
