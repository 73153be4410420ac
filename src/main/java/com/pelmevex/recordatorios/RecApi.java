/*
 * Talks to the reminders server. request makes one blocking HTTP call against a base URL read from
 * a system property. enqueue and flushQueue keep a JSON array of pending calls under rec_queue in
 * the CapacitorStorage prefs. Both queue methods lock the class, so an enqueue waits for a running
 * flush and cannot be lost when that flush rewrites the array.
 */
package com.pelmevex.recordatorios;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Servidor de recordatorios; lo que no debe perderse (un "hecho") espera en una cola en prefs. */
public class RecApi {

    /** System property with the server's base URL, ending in "/". */
    static final String BASE_URL_PROPERTY = "recordatorios.api";
    static final String QUEUE_KEY = "rec_queue";

    public static SharedPreferences prefs(Context ctx) {
        // The queue and the sync caches the tests read all share this one prefs file.
        return ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    /** One HTTP call; returns the response body. Throws on failure or a status outside 2xx. */
    public static String request(String method, String path, String body) throws IOException {
        String base = System.getProperty(BASE_URL_PROPERTY);
        // An unset property fails with an IOException, the same type a network failure raises.
        if (base == null) throw new IOException(BASE_URL_PROPERTY + " is not set");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request, including any body written above, and waits for
            // the status.
            int code = c.getResponseCode();
            if (code < 200 || code > 299) throw new IOException(method + " " + path + ": HTTP " + code);
            // The \A delimiter makes the whole stream one token. An empty body has no token and
            // gives "".
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return in.hasNext() ? in.next() : "";
            }
        } finally {
            c.disconnect();
        }
    }

    public static synchronized void enqueue(Context ctx, String method, String path, String body) {
        try {
            JSONArray q = queue(ctx);
            // A null body makes put remove the key, so the entry has no body field; flushQueue's
            // optString then turns that back into null.
            q.put(new JSONObject().put("method", method).put("path", path).put("body", body));
            prefs(ctx).edit().putString(QUEUE_KEY, q.toString()).apply();
        } catch (JSONException e) {
            // A JSONException here can only come from a malformed stored queue. It is rethrown
            // unchecked, so callers need no handler.
            throw new IllegalArgumentException(e);
        }
    }

    /** Sends the queue oldest first; at the first failure that request and the rest stay queued. */
    public static synchronized void flushQueue(Context ctx) throws Exception {
        JSONArray q = queue(ctx);
        while (q.length() > 0) {
            JSONObject r = q.getJSONObject(0);
            // request throws on any failure, so the loop exits before remove and the head stays
            // queued. The exception reaches the caller.
            request(r.getString("method"), r.getString("path"), r.optString("body", null));
            q.remove(0);
            // The queue is saved after each success, so a later failure never resends what already
            // went. For example, with three queued and the second failing, prefs keep the second
            // and third.
            prefs(ctx).edit().putString(QUEUE_KEY, q.toString()).apply();
        }
    }

    private static JSONArray queue(Context ctx) throws JSONException {
        // A missing key yields an empty queue; malformed stored JSON throws JSONException.
        return new JSONArray(prefs(ctx).getString(QUEUE_KEY, "[]"));
    }
}
