// Replaces the maker's container service, the ServiceUrl of a granted licence, which can't be had.
// It serves one container from a folder: <root>/container.json describes it
// ({"MandatoryProviders":{name:{settings}}, "SupportedProviders":{type:{"Category":..}},
// "Users":{username:password}}), a provider's Uri names a folder under <root> whose files it serves,
// and <root>/backgrounds/<ContainerGuid>/Land.png|Port.png are the container's backgrounds.
// Endpoints as ManagedProviderFactory calls them: getProviders, getBackgroundImages/<guid>/<Land|Port>,
// getuniFile, getDocument?id=&path=. Crypto is the app's own Security: the client's AES key comes
// RSA-encrypted with this server's public key (publicKeyXml, the 4th line of Managed-App-Security.txt),
// the TokenKey and credentials come AES-encrypted, and answers are AES-encrypted with SHA-256 hex
// Checksum and DataHash headers. Only the TokenKey it was started with is accepted.
// Start: java -cp <stubs, androidlibraries, android-all, gson> com.galdetro.stubs.containerservice.ContainerService <root> <TokenKey> [port]
package com.galdetro.stubs.containerservice;

import com.galdetro.androidlibraries.Security;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ContainerService {

    private final File root;
    private final String tokenKey;
    private final KeyPair keyPair;
    private final Security security = new Security();
    private final Gson gson = new Gson();
    /** AES keys clients sent with AesKey headers; getDocument carries none and is matched against these. */
    private final List<String> clientKeys = new CopyOnWriteArrayList<String>();
    private HttpServer server;

    public ContainerService(File root, String tokenKey) {
        this.root = root;
        this.tokenKey = tokenKey;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static ContainerService start(File root, String tokenKey, int port) throws IOException {
        ContainerService service = new ContainerService(root, tokenKey);
        service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        service.server.createContext("/", service::handle);
        service.server.start();
        return service;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The public key as .NET RSAKeyValue XML, as Security.rsaEncrypt reads it. */
    public String publicKeyXml() {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        return "<RSAKeyValue><Modulus>" + unsigned(key.getModulus()) + "</Modulus><Exponent>"
                + unsigned(key.getPublicExponent()) + "</Exponent></RSAKeyValue>";
    }

    private static String unsigned(BigInteger n) {
        byte[] bytes = n.toByteArray();
        if (bytes[0] == 0) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/getBackgroundImages/")) {
                background(exchange, path.substring("/getBackgroundImages/".length()));
                return;
            }
            String aesKey = clientKey(exchange);
            if (aesKey == null) {
                send(exchange, 403, "Invalid Token", null, null, null);
            } else if (path.equals("/getProviders")) {
                Map<String, Object> description = description();
                Map<String, Object> providers = new LinkedHashMap<String, Object>();
                providers.put("MandatoryProviders", description.get("MandatoryProviders"));
                providers.put("SupportedProviders", description.get("SupportedProviders"));
                sendData(exchange, aesKey, gson.toJson(providers));
            } else if (path.equals("/getuniFile") || path.equals("/getDocument")) {
                File folder = providerFolder(exchange, aesKey);
                if (folder == null) {
                    return;
                }
                if (path.equals("/getuniFile")) {
                    List<Map<String, String>> tree = new ArrayList<Map<String, String>>();
                    walk(folder, folder, "0", tree, new int[1]);
                    sendData(exchange, aesKey, gson.toJson(tree));
                } else {
                    document(exchange, aesKey, folder);
                }
            } else {
                send(exchange, 404, null, null, null, null);
            }
        } catch (Exception e) {
            send(exchange, 500, null, null, null, null);
        }
    }

    /**
     * The client's AES key when its TokenKey is ours: from the AesKey header, or for a request
     * without one, the earlier key under which the TokenKey decrypts.
     */
    private String clientKey(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("TokenKey");
        String sentKey = exchange.getRequestHeaders().getFirst("AesKey");
        List<String> candidates = new ArrayList<String>();
        if (sentKey != null) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                candidates.add(new String(cipher.doFinal(Base64.getDecoder().decode(sentKey)), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return null;
            }
        } else {
            candidates.addAll(clientKeys);
        }
        for (String key : candidates) {
            try {
                if (token != null && tokenKey.equalsIgnoreCase(security.aesDecrypt(key, token))) {
                    if (!clientKeys.contains(key)) {
                        clientKeys.add(key);
                    }
                    return key;
                }
            } catch (Exception e) {
                // not this key
            }
        }
        return null;
    }

    /** The folder the Provider-Uri names under root, once the credentials match a user; else answers. */
    private File providerFolder(HttpExchange exchange, String aesKey) throws IOException {
        String user = decrypt(aesKey, exchange.getRequestHeaders().getFirst("username"));
        String password = decrypt(aesKey, exchange.getRequestHeaders().getFirst("password"));
        Object users = description().get("Users");
        if (user == null || !(users instanceof Map) || !String.valueOf(password).equals(((Map<?, ?>) users).get(user))) {
            send(exchange, 401, null, null, null, null);
            return null;
        }
        String uri = exchange.getRequestHeaders().getFirst("Provider-Uri");
        File folder = uri == null ? null : new File(root, uri);
        if (folder == null || !folder.isDirectory() || !inside(root, folder)) {
            send(exchange, 404, null, null, null, null);
            return null;
        }
        return folder;
    }

    private String decrypt(String aesKey, String value) {
        try {
            return value == null ? null : security.aesDecrypt(aesKey, value);
        } catch (Exception e) {
            return null;
        }
    }

    /** Entries get ids 1, 2, ... in walk order; top-level entries have parentId "0". */
    private void walk(File base, File folder, String parentId, List<Map<String, String>> tree, int[] lastId) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            String relative = base.toPath().relativize(child.toPath()).toString().replace(File.separatorChar, '/');
            String id = String.valueOf(++lastId[0]);
            Map<String, String> entry = new LinkedHashMap<String, String>();
            entry.put("id", id);
            entry.put("name", child.getName());
            entry.put("size", child.isDirectory() ? " " : size(child.length()));
            entry.put("parentId", parentId);
            entry.put("path", relative);
            entry.put("type", child.isDirectory() ? "Folder" : "Document");
            tree.add(entry);
            if (child.isDirectory()) {
                walk(base, child, id, tree, lastId);
            }
        }
    }

    private static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " Bytes";
        }
        if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private void document(HttpExchange exchange, String aesKey, File folder) throws Exception {
        String path = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("path=")) {
                path = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        File file = path == null ? null : new File(folder, path);
        if (file == null || !file.isFile() || !inside(folder, file)) {
            send(exchange, 404, null, null, null, null);
            return;
        }
        byte[] encrypted = aesEncryptRaw(aesKey, Files.readAllBytes(file.toPath()));
        send(exchange, 200, null, security.checksumCalculatorRaw(encrypted), null, encrypted);
    }

    private void background(HttpExchange exchange, String guidAndOrientation) throws IOException {
        File image = new File(new File(root, "backgrounds"), guidAndOrientation + ".png");
        if (!image.isFile() || !inside(root, image)) {
            send(exchange, 404, null, null, null, null);
            return;
        }
        byte[] bytes = Files.readAllBytes(image.toPath());
        String hash = security.checksumCalculatorRaw(bytes);
        if (hash.equals(exchange.getRequestHeaders().getFirst("DataHash"))) {
            send(exchange, 204, null, null, hash, null);
        } else {
            send(exchange, 200, null, null, hash, bytes);
        }
    }

    /** {"data": AES text} with its checksum; 204 when the client's DataHash is current. */
    private void sendData(HttpExchange exchange, String aesKey, String json) throws IOException {
        String hash = security.checksumCalculator(json);
        if (hash.equals(exchange.getRequestHeaders().getFirst("DataHash"))) {
            send(exchange, 204, null, null, hash, null);
            return;
        }
        String data = security.aesEncrypt(aesKey, json);
        Map<String, String> body = new LinkedHashMap<String, String>();
        body.put("data", data);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, 200, null, security.checksumCalculator(data), hash, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String errorMessage, String checksum, String dataHash, byte[] body)
            throws IOException {
        if (errorMessage != null) {
            exchange.getResponseHeaders().add("ErrorMessage", errorMessage);
        }
        if (checksum != null) {
            exchange.getResponseHeaders().add("Checksum", checksum);
        }
        if (dataHash != null) {
            exchange.getResponseHeaders().add("DataHash", dataHash);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> description() throws IOException {
        String json = new String(Files.readAllBytes(new File(root, "container.json").toPath()), StandardCharsets.UTF_8);
        return gson.fromJson(json, Map.class);
    }

    private static boolean inside(File base, File target) {
        try {
            return target.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /** The same layout Security.aesDecryptRaw reads: a 16-byte IV, then AES/CBC/PKCS5Padding output. */
    private static byte[] aesEncryptRaw(String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new SecureRandom());
        byte[] body = cipher.doFinal(data);
        byte[] result = new byte[16 + body.length];
        System.arraycopy(cipher.getIV(), 0, result, 0, 16);
        System.arraycopy(body, 0, result, 16, body.length);
        return result;
    }

    public static void main(String[] args) throws IOException {
        ContainerService service = start(new File(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 8098);
        System.out.println("Container service on " + service.url() + " serving " + args[0]);
        System.out.println("RSA key line for Managed-App-Security.txt: " + service.publicKeyXml());
    }
}
