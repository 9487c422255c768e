// Stand-in for the Firebase Realtime Database backend (not the real library): one in-process server
// per database URL, holding one JSON-like tree. Clients (core.Repo) connect to it; its REST reads
// (GET https://<host>/<path>.json?auth=<ID token>[&orderBy=..&equalTo=..|startAt=..&endAt=..]) are
// served over HTTPS on the URL's port, on loopback only, with the JVM's default SSLContext.
package com.google.firebase.database;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.core.Path;
import com.google.firebase.database.core.Repo;
import com.google.firebase.database.core.RepoInfo;
import com.google.firebase.database.core.UserWriteRecord;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * The backend and all its clients share one lock: this class. Host hooks (tests and the start):
 * forUrl, getValue, setValue, resetAll.
 */
public class DatabaseServer {

    private static final Map<String, DatabaseServer> servers = new HashMap<>();

    private final List<Repo> connected = new ArrayList<>();
    private final HttpsServer https;
    private Object root;

    private DatabaseServer(String host) throws Exception {
        int port = URI.create("https://" + host).getPort();
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port == -1 ? 443 : port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/", this::handleRest);
        https.start();
    }

    /** Host hook: the server of a database URL (such as https://localhost:9443), made and its HTTPS
     *  listener started on first use. */
    public static synchronized DatabaseServer forUrl(String url) {
        String host = new RepoInfo(url).host;
        DatabaseServer server = servers.get(host);
        if (server == null) {
            try {
                server = new DatabaseServer(host);
            } catch (Exception e) {
                throw new RuntimeException("database server for " + url + " failed to start", e);
            }
            servers.put(host, server);
        }
        return server;
    }

    /** Host hook: the server's value at path, as a client's DataSnapshot.getValue gives it. */
    public Object getValue(String path) {
        synchronized (DatabaseServer.class) {
            return DataSnapshot.toJava(new Path(path).get(root));
        }
    }

    /** Host hook: writes value (null removes) at path on the server, as another client would. */
    public void setValue(String path, Object value) {
        apply(new UserWriteRecord(0, new Path(path), DataSnapshot.toNode(value), null));
    }

    /** Host hook: stops every HTTPS listener and drops every server and FirebaseDatabase instance. */
    public static void resetAll() {
        List<DatabaseServer> stopped;
        synchronized (DatabaseServer.class) {
            stopped = new ArrayList<>(servers.values());
            servers.clear();
        }
        // Outside the lock: stop waits for the listener's thread, which may be waiting for it.
        for (DatabaseServer server : stopped) server.https.stop(0);
        FirebaseDatabase.clearInstances();
    }

    public Object getRoot() {
        synchronized (DatabaseServer.class) {
            return root;
        }
    }

    public void connect(Repo repo) {
        synchronized (DatabaseServer.class) {
            connected.add(repo);
        }
    }

    public void disconnect(Repo repo) {
        synchronized (DatabaseServer.class) {
            connected.remove(repo);
        }
    }

    /** Applies a write and sends the new tree to every connected client. */
    public void apply(UserWriteRecord write) {
        synchronized (DatabaseServer.class) {
            root = write.applyTo(root);
            for (Repo repo : new ArrayList<>(connected)) repo.onServerData(root);
        }
    }

    /**
     * Every request method is answered as a read, whereas Firebase's REST API writes on PUT,
     * PATCH, POST and DELETE.
     */
    private void handleRest(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String token = params.get("auth");
        int status;
        String body;
        // Any verified token may read any path here, with no security rules applied, unlike
        // Firebase.
        if (token == null || FirebaseAuth.getInstance().verifyIdToken(token) == null) {
            status = 401;
            body = "{\"error\":\"Unauthorized request.\"}";
        } else {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".json")) path = path.substring(0, path.length() - ".json".length());
            Object node;
            synchronized (DatabaseServer.class) {
                node = new Path(path).get(root);
            }
            try {
                // Only orderBy, equalTo, startAt and endAt are read here, so limitToFirst,
                // limitToLast and shallow are ignored, whereas Firebase's REST API honours them.
                if (params.containsKey("orderBy")) {
                    node = Query.filter(node, (String) parse(params.get("orderBy")),
                            parse(params.get(params.containsKey("equalTo") ? "equalTo" : "startAt")),
                            parse(params.get(params.containsKey("equalTo") ? "equalTo" : "endAt")));
                }
                status = 200;
                body = toJson(DataSnapshot.toJava(node));
            } catch (Exception e) {
                status = 400;
                body = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A query parameter's JSON value; numbers as Double, as the client's bounds are. */
    private static Object parse(String json) throws Exception {
        if (json == null) return null;
        Object value = new JSONTokener(json).nextValue();
        return value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
    }

    private static String toJson(Object value) {
        if (value instanceof Map) return new JSONObject((Map<?, ?>) value).toString();
        if (value instanceof List) return new JSONArray((List<?>) value).toString();
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(value);
    }
}
