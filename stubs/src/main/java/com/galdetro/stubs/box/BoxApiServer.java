// Stands in for the Box service (can't be had): a small API server on 127.0.0.1 serving a folder
// through the calls boxjavalibv2 2.2.2 makes for the app: GET /2.0/folders/{id}/items,
// /2.0/files/{id}, /2.0/files/{id}/content and POST /api/oauth2/token (authorization_code and
// refresh_token grants). Folder "0" is the served folder; other ids name a path under it.
// Access tokens must be known (else 401 invalid_token, which makes boxjavalibv2 refresh);
// expireAccessTokens() forgets them as if they had run out.
// Start: java -cp stubs/target/classes com.galdetro.stubs.box.BoxApiServer <folder> [port] (8096 by default)
// and run the app with -Dunifile.boxApi=http://127.0.0.1:<port>.
package com.galdetro.stubs.box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxApiServer {
    private static final Pattern ITEMS = Pattern.compile("/2\\.0/folders/([^/]+)/items");
    private static final Pattern FILE = Pattern.compile("/2\\.0/files/([^/]+)(/content)?");

    private final File root;
    private final HttpServer server;
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    public BoxApiServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void expireAccessTokens() {
        accessTokens.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/oauth2/token")) {
                token(exchange);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !accessTokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"Service\", error=\"invalid_token\"");
                send(exchange, 401, "{\"type\":\"error\",\"status\":401}");
                return;
            }
            Matcher items = ITEMS.matcher(path);
            Matcher file = FILE.matcher(path);
            // Lists every child in one answer and ignores limit and offset query parameters, while
            // the Box API pages folder items, 100 per page by default.
            if (items.matches() && resolve(items.group(1)).isDirectory()) {
                File[] children = resolve(items.group(1)).listFiles();
                Arrays.sort(children);
                StringBuilder entries = new StringBuilder();
                for (File child : children) {
                    entries.append(entries.length() == 0 ? "" : ",").append(describe(child));
                }
                send(exchange, 200, "{\"total_count\":" + children.length + ",\"entries\":[" + entries + "]}");
            } else if (file.matches() && resolve(file.group(1)).isFile()) {
                File target = resolve(file.group(1));
                if (file.group(2) == null) {
                    send(exchange, 200, describe(target));
                } else {
                    exchange.sendResponseHeaders(200, target.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(target.toPath(), out);
                    }
                }
            } else {
                send(exchange, 404, "{\"type\":\"error\",\"status\":404,\"code\":\"not_found\"}");
            }
        } finally {
            exchange.close();
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String grant = form.get("grant_type");
        // Accepts any authorization code and checks no client id or secret, unlike Box, which
        // rejects unknown codes and clients; as on Box, a refresh token works only once.
        if ("refresh_token".equals(grant) ? !refreshTokens.remove(form.get("refresh_token")) : !"authorization_code".equals(grant)) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.add(access);
        refreshTokens.add(refresh);
        // expires_in is always 3600, but an access token here lapses only through
        // expireAccessTokens, unlike Box, where it lapses after the stated time.
        send(exchange, 200, "{\"access_token\":\"" + access + "\",\"expires_in\":3600,\"token_type\":\"bearer\",\"refresh_token\":\"" + refresh + "\"}");
    }

    /** "0" is the served folder; any other id is the hex of a path below it. */
    private File resolve(String id) {
        try {
            File target = id.equals("0") ? root : new File(root, new String(hexToBytes(id), StandardCharsets.UTF_8)).getCanonicalFile();
            if (target.equals(root) || target.getPath().startsWith(root.getPath() + File.separator)) {
                return target;
            }
        } catch (IOException | NumberFormatException e) {
            // an id that names nothing
        }
        return new File(root, "\0missing");
    }

    private String describe(File file) {
        // Ids are the hex of the relative path, so a/b gives 612f62, where Box uses numeric ids;
        // only folder 0, the root, matches Box.
        String relative = root.toPath().relativize(file.toPath()).toString();
        StringBuilder id = new StringBuilder();
        for (byte b : relative.getBytes(StandardCharsets.UTF_8)) {
            id.append(String.format("%02x", b));
        }
        String name = file.getName().replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"type\":\"" + (file.isDirectory() ? "folder" : "file") + "\",\"id\":\"" + id + "\",\"name\":\"" + name + "\""
                + (file.isDirectory() ? "" : ",\"size\":" + file.length()) + "}";
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        BoxApiServer server = new BoxApiServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8096);
        System.out.println("Box API replacement serving " + args[0] + " on " + server.url() + " (set -Dunifile.boxApi=" + server.url() + ")");
    }
}
