/*
 * Reads one Realtime Database location over its REST interface instead of through the SDK's
 * listeners. buildUrl combines the database host, read by reflection from FirebaseDatabase, with
 * the reference path, the current auth token and translated query parameters. fetch runs the
 * request on a new thread and completes a Task with the parsed body as a map. A JSON object
 * becomes its map, a JSON array becomes a map keyed by index strings, and an empty or null body
 * becomes an empty map. A non-200 status, an unparsable body or an I/O error fails the Task.
 */
package com.talsanix.best.core.database;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.core.RepoInfo;

import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.util.JsonUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestDataFetcher {
    private DatabaseReference reference;
    /**
     * Keyed by SDK-style query names; may be null or empty, in which case only the auth parameter
     * is sent.
     */
    private Map<String, Object> queryParams;

    public RestDataFetcher(DatabaseReference reference, Map<String, Object> queryParams) {
        this.reference = reference;
        this.queryParams = queryParams;
    }

    private String buildUrl() {
        // Asks for a token refresh before reading the token, which is later placed in the URL
        // percent-encoded.
        AuthManager.getInstance().refreshToken();
        String token = AuthManager.getInstance().getToken();
        String path = reference.getPath().toString();

        String host = null;
        try {
            // repoInfo is private on FirebaseDatabase; if reading it fails, host stays null and
            // the method returns null instead of a URL.
            Field fieldRepoInfo = FirebaseDatabase.class.getDeclaredField("repoInfo");
            fieldRepoInfo.setAccessible(true);
            RepoInfo repoInfo = (RepoInfo) fieldRepoInfo.get(reference.getDatabase());
            fieldRepoInfo.setAccessible(false);

            host = repoInfo.host;
        } catch (Throwable th) {
            th.printStackTrace();
        }
        String url;

        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        if (host != null) {
            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }
            if (host.startsWith("//")) {
                host = host.substring(2);
            }
            if (host.startsWith("/")) {
                host = host.substring(1);
            }

            if (!host.startsWith("https://")) {
                host = "https://" + host;
            }

            url = String.format("%s%s.json?auth=%s", host, path, Uri.encode(token));
            // Extra parameters follow auth after an ampersand.
            if (queryParams != null && !queryParams.isEmpty()) {
                url = url + "&" + buildQueryString(queryParams);
            }

            return url;
        }

        return null;
    }

    /**
     * Only orderByChild is renamed, to orderBy; the three other explicit cases write the same name
     * the default would. String values are wrapped in double quotes and percent-encoded, while
     * other values are written in their string form. For example, {orderByChild: "due",
     * limitToFirst: 5} gives orderBy=%22due%22&limitToFirst=5, in the map's iteration order.
     */
    private String buildQueryString(Map<String, Object> queryParams) {
        StringBuilder builder = new StringBuilder();
        for (String keyParam : queryParams.keySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            switch (keyParam) {
                case "orderByChild":
                    builder.append("orderBy=");
                    break;
                case "equalTo":
                    builder.append("equalTo=");
                    break;
                case "startAt":
                    builder.append("startAt=");
                    break;
                case "endAt":
                    builder.append("endAt=");
                    break;
                default:
                    builder.append(keyParam);
                    builder.append("=");
                    break;
            }
            Object value = queryParams.get(keyParam);
            if (value instanceof String) {
                builder.append(Uri.encode("\"" + value.toString() + "\""));
            } else {
                builder.append(value);
            }
        }
        return builder.toString();
    }

    /**
     * Returns at once; the Task is completed, successfully or not, from the background thread.
     */
    public Task<Map<String, Object>> fetch() {
        TaskCompletionSource<Map<String, Object>> source = new TaskCompletionSource<>();
        new Thread(() -> fetchInBackground(source)).start();

        return source.getTask();
    }

    private void fetchInBackground(TaskCompletionSource<Map<String, Object>> source) {
        URL url;
        try {
            // A malformed address fails the Task here, before any connection is opened.
            url = new URL(buildUrl());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            source.setException(e);
            return;
        }

        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            source.setException(e);
            return;
        }

        try {
            int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());

                String responseText = readStream(inputStream);
                String trimmedResponseText = responseText == null ? "" : responseText.trim();
                // A blank body and the literal null body both resolve to an empty map rather than
                // an error.
                if (!trimmedResponseText.isEmpty() && !trimmedResponseText.equalsIgnoreCase("null")) {
                    if (trimmedResponseText.startsWith("[") && trimmedResponseText.endsWith("]")) {
                        JSONArray array = new JSONArray(trimmedResponseText);
                        Map<String, Object> resultMap = new HashMap<>();

                        // Array elements become entries keyed by their index, and nulls are
                        // skipped, so ["x", null, {"a":1}] yields {"0":"x", "2":{"a":1}}. Only
                        // JSONObject elements are converted; other values are stored as org.json
                        // returns them.
                        for (int i = 0, length = array.length(); i < length; i++) {
                            if (!array.isNull(i)) {
                                Object object = array.get(i);
                                if (object instanceof JSONObject) {
                                    resultMap.put(String.valueOf(i), JsonUtils.toMap((JSONObject) object));
                                } else {
                                    resultMap.put(String.valueOf(i), object);
                                }
                            }
                        }

                        source.setResult(resultMap);
                    } else if (trimmedResponseText.startsWith("{") && trimmedResponseText.endsWith("}")) {
                        JSONObject json = new JSONObject(trimmedResponseText);
                        source.setResult(JsonUtils.toMap(json));
                    } else {
                        // A body that is neither a bracketed array nor a braced object fails the
                        // Task.
                        source.setException(new Exception("response invalid json"));
                    }
                } else {
                    source.setResult(new HashMap<>());
                }
            } else {
                source.setException(new Exception("statusCode : " + statusCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
            source.setException(e);
        } finally {
            // Runs on every path once the connection is opened, including failures while reading
            // or parsing.
            connection.disconnect();
        }
    }

    /**
     * Decodes the whole stream as UTF-8 in 1024-char chunks until read reports the end of the
     * stream.
     */
    private String readStream(InputStream stream) throws IOException {
        int bufferSize = 1024;
        final char[] buffer = new char[bufferSize];
        final StringBuilder out = new StringBuilder();
        final Reader in = new InputStreamReader(stream, StandardCharsets.UTF_8);

        for (; ; ) {
            int rsz = in.read(buffer, 0, buffer.length);
            if (rsz <= 0)
                break;
            out.append(buffer, 0, rsz);
        }

        return out.toString();
    }

}
