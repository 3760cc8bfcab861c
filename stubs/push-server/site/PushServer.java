// Stand-in for the community site's api/push.php, which can't be had here: an HTTPS server on
// 127.0.0.1:443 that binds the app's push devices to signed-in members as the site does. Signing
// in happens on the site, so the sessions (cookie value to user id) are given at start. Its key is
// the PKCS12 store that javax.net.ssl.trustStore names, made by keytool during the build.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushServer implements AutoCloseable {
    public static final class Device {
        public final String secret, token, user;
        Device(String secret, String token, String user) { this.secret = secret; this.token = token; this.user = user; }
    }

    private final Map<String, String> sessions;
    private final boolean configured;
    private final Map<String, String> csrf = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final HttpsServer server;

    /** sessions: session cookie value to user id; configured: whether the site has a Firebase server key. */
    public PushServer(Map<String, String> sessions, boolean configured) throws Exception {
        this.sessions = sessions;
        this.configured = configured;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/push.php", this::handle);
        server.start();
    }

    /** The stored devices by device id. */
    public Map<String, Device> devices() { return devices; }

    @Override public void close() { server.stop(0); }

    /** The signed-in session whose value one of the request's cookies carries, or null. */
    private String session(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) for (String cookie : header.split(";")) {
            String value = cookie.substring(cookie.indexOf('=') + 1).trim();
            if (sessions.containsKey(value)) return value;
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        int code;
        try {
            String session = session(exchange);
            if ("GET".equals(exchange.getRequestMethod())) {
                if (session == null) code = 401;
                else {
                    String token = UUID.randomUUID().toString();
                    csrf.put(session, token);
                    reply.put("csrf", token).put("configured", configured);
                    code = 200;
                }
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String action = body.optString("action");
                if ("register".equals(action)) {
                    if (session == null) code = 401;
                    else if (!body.optString("csrf").equals(csrf.get(session))) code = 403;
                    else {
                        String user = sessions.get(session);
                        devices.put(body.getString("device_id"), new Device(body.getString("device_secret"), body.getString("token"), user));
                        reply.put("user_id", user);
                        code = 200;
                    }
                } else if ("unregister".equals(action)) {
                    Device device = devices.get(body.optString("device_id"));
                    if (device != null && device.secret.equals(body.optString("device_secret"))) {
                        devices.remove(body.optString("device_id"));
                        code = 200;
                    } else code = 403;
                } else code = 400;
            }
        } catch (JSONException e) {
            code = 400;
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream o = exchange.getResponseBody()) { o.write(out); }
    }
}
