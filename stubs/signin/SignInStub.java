// Stand-in for the Microsoft Entra ID sign-in service, for tests and tries on this machine only:
// HTTPS on 127.0.0.1:443, device-code, authorization-code and refresh-token grants, state in memory.
package signin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SignInStub {
    private static final Path KEY_STORE = Path.of("target", "signin-stub.p12");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String HOST = "login.microsoftonline.com";
    private static final long DEVICE_CODE_LIFETIME_SEC = 900;
    /** Settings: seconds that an access token lives, and between polls of a device code. */
    public static volatile long tokenLifetimeSec = Long.getLong("signin.tokenLifetime", 3600);
    public static volatile int pollIntervalSec = Integer.getInteger("signin.pollInterval", 5);

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Device> devices = new ConcurrentHashMap<>();
    private static final Map<String, String> decisions = new ConcurrentHashMap<>();
    private static final Map<String, String> authCodes = new ConcurrentHashMap<>();
    private static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    private record Device(String userCode, String clientId, String scope, long expiresAt) {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Sign-in stand-in listening on https://127.0.0.1:443");
    }

    public static void start() throws Exception {
        if (!Files.exists(KEY_STORE)) {
            Files.createDirectories(KEY_STORE.getParent());
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "signin", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                    "-keystore", KEY_STORE.toString(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not create " + KEY_STORE);
            }
        }
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE.toFile(), PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", SignInStub::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String endpoint = path.matches("/[^/]+/oauth2/v2\\.0/\\w+") ? path.substring(path.lastIndexOf('/') + 1) : path;
        switch (endpoint) {
            case "devicecode" -> {
                String deviceCode = randomCode();
                Device device = new Device(HexFormat.of().withUpperCase().formatHex(bytes(4)), params.get("client_id"), params.get("scope"),
                        now() + DEVICE_CODE_LIFETIME_SEC);
                devices.put(deviceCode, device);
                // The verification_uri points at this server's own /device path instead of Entra's
                // device login page, and the response has no message field, which Entra includes.
                sendJson(exchange, 200, "device_code", deviceCode, "user_code", device.userCode(),
                        "verification_uri", "https://" + HOST + "/device", "expires_in", DEVICE_CODE_LIFETIME_SEC, "interval", pollIntervalSec);
            }
            case "/device" -> approve(exchange, params);
            case "authorize" -> {
                String code = randomCode();
                authCodes.put(code, params.get("client_id") + " " + params.get("redirect_uri"));
                // The redirect comes at once, with no sign-in page and no check of redirect_uri
                // against a registration, unlike Entra.
                exchange.getResponseHeaders().set("Location", params.get("redirect_uri")
                        + "?code=" + code + "&state=" + URLEncoder.encode(params.getOrDefault("state", ""), StandardCharsets.UTF_8));
                send(exchange, 302, "text/plain", "");
            }
            case "token" -> token(exchange, params);
            default -> send(exchange, 404, "text/plain", "Not found");
        }
    }

    /** The verification page: approves the user code given to it, or declines it with &amp;decline. */
    private static void approve(HttpExchange exchange, Map<String, String> params) throws IOException {
        String userCode = params.getOrDefault("code", "").toUpperCase();
        if (devices.values().stream().noneMatch(d -> d.userCode().equals(userCode))) {
            send(exchange, 404, "text/plain", "Unknown code\n");
            return;
        }
        decisions.put(userCode, params.containsKey("decline") ? "declined" : "approved");
        send(exchange, 200, "text/plain", "Sign-in " + decisions.get(userCode) + "\n");
    }

    private static void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        switch (params.getOrDefault("grant_type", "")) {
            case "urn:ietf:params:oauth:grant-type:device_code" -> {
                Device device = devices.get(params.getOrDefault("device_code", ""));
                String decision = device == null ? null : decisions.remove(device.userCode());
                // An unknown device code gets expired_token here, where Entra answers
                // bad_verification_code.
                if (device == null || now() >= device.expiresAt()) {
                    sendJson(exchange, 400, "error", "expired_token");
                } else if (decision == null) {
                    sendJson(exchange, 400, "error", "authorization_pending");
                } else {
                    devices.values().remove(device);
                    if (decision.equals("declined")) {
                        sendJson(exchange, 400, "error", "authorization_declined");
                    } else {
                        sendTokens(exchange, device.clientId(), device.scope());
                    }
                }
            }
            case "refresh_token" -> {
                // A refresh token is accepted with any client_id and scope here, while Entra binds
                // it to the client it was issued to.
                if (refreshTokens.remove(params.getOrDefault("refresh_token", ""))) {
                    sendTokens(exchange, params.get("client_id"), params.get("scope"));
                } else {
                    sendJson(exchange, 400, "error", "invalid_grant");
                }
            }
            case "authorization_code" -> {
                // A redemption without client_secret is always refused and no PKCE code_verifier
                // is checked, whereas Entra lets public clients redeem a code with PKCE and no
                // secret.
                if (params.getOrDefault("client_secret", "").isEmpty()) {
                    sendJson(exchange, 401, "error", "invalid_client");
                } else if ((params.get("client_id") + " " + params.get("redirect_uri")).equals(authCodes.remove(params.getOrDefault("code", "")))) {
                    sendTokens(exchange, params.get("client_id"), params.get("scope"));
                } else {
                    sendJson(exchange, 400, "error", "invalid_grant");
                }
            }
            default -> sendJson(exchange, 400, "error", "unsupported_grant_type");
        }
    }

    private static void sendTokens(HttpExchange exchange, String clientId, String scope) throws IOException {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String claims = json("sub", clientId, "scp", scope, "exp", now() + tokenLifetimeSec, "jti", randomCode());
        // The access token is unsigned (alg none), unlike Entra's signed tokens, so a client that
        // verifies signatures rejects it.
        String accessToken = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8))
                + "." + randomCode();
        String refreshToken = randomCode();
        refreshTokens.add(refreshToken);
        // No scope or id_token is returned here, while Entra returns scope, and an id_token when
        // openid is requested.
        sendJson(exchange, 200, "token_type", "Bearer", "access_token", accessToken,
                "refresh_token", refreshToken, "expires_in", tokenLifetimeSec);
    }

    private static void sendJson(HttpExchange exchange, int status, Object... keysAndValues) throws IOException {
        send(exchange, status, "application/json", json(keysAndValues));
    }

    private static String json(Object... keysAndValues) {
        Map<Object, Object> object = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new Gson().toJson(object);
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String randomCode() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(24));
    }

    private static byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
