// Plain stand-in of the management portal (the real one can't be had here): a loopback HTTP server that
// answers the app's /api/<name> POSTs, and GET /files/<name>, from a JSON data file read on every request.
package standin.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public class PortalServer {
    private final Path dataFile;
    private HttpServer server;

    public PortalServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    /** Binds 127.0.0.1:port (0 = any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", ex -> {
            try {
                api(ex);
            } catch (RuntimeException e) { // body or data file not the JSON expected
                reply(ex, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
            }
        });
        server.createContext("/files/", ex -> {
            JsonElement file = obj(data(), "files").get(ex.getRequestURI().getPath().substring("/files/".length()));
            reply(ex, file == null ? 404 : 200, file == null ? "" : file.getAsString());
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void api(HttpExchange ex) throws IOException {
        JsonObject data = data();
        JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String user = str(req, "user"), password = str(req, "password"), code = str(req, "code");
        String name = ex.getRequestURI().getPath().substring("/api/".length());
        boolean knownCode = code != null && data.has("codes") && data.getAsJsonArray("codes").contains(req.get("code"));
        boolean knownUser = user != null && password != null && password.equals(str(obj(data, "users"), user));
        if (!knownCode && (!knownUser || name.equals("code-control"))) {
            reply(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        JsonObject out = new JsonObject();
        switch (name) {
            case "control": out = obj(data, "status").deepCopy(); out.addProperty("control", "OK"); break;
            case "code-control": out.addProperty("control", "OK"); break;
            case "whitelist": case "blacklist": out.add("apps", list(data, name)); break;
            case "uninstall-list": out.add("apps", list(data, "uninstall")); break;
            case "vpn-config":
                out.addProperty("ovpn", Base64.getEncoder().encodeToString(String.valueOf(str(data, "ovpn")).getBytes(StandardCharsets.UTF_8)));
                break;
            case "tunnel-check": reply(ex, 200, String.valueOf(str(data, "tunnel"))); return;
            default: reply(ex, 404, "{}"); return;
        }
        reply(ex, 200, out.toString());
    }

    private JsonObject data() throws IOException {
        return JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonElement list(JsonObject o, String key) {
        return o.has(key) ? o.get(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
