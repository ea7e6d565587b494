/*
 * Replacement for the Nexo server, which this machine does not have: a small working stand-in for
 * the providers configuration service (ProvidersConfigurationService) and the Nexo token service
 * (NexoTokenService). Tests and the start run it in-process on the port that the service strings
 * in src/main/res/values/strings.xml name. Its data: stubs/data/providers.json (the providers
 * configuration per app id) and stubs/data/users.json (e-mail and password of each Nexo user).
 */
package nexo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NexoServer {
    public static final int PORT = 18089;
    private static final String PROVIDERS_PATH = "/api/ExternalProviders/";
    private static final String AUTHENTICATION_PATH = "/api/Account/Authenticate";
    private static final String VALIDATION_PATH = "/api/Account/Validate";

    private final HttpServer server;
    private final JsonObject providers;
    private final JsonObject users;
    /** token -> the identity it was issued for */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private NexoServer(String dataDir) throws IOException {
        providers = read(dataDir + "/providers.json");
        users = read(dataDir + "/users.json");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext(PROVIDERS_PATH, this::providers);
        server.createContext(AUTHENTICATION_PATH, this::authenticate);
        server.createContext(VALIDATION_PATH, this::validate);
    }

    public static NexoServer start() throws IOException {
        return start("stubs/data");
    }

    public static NexoServer start(String dataDir) throws IOException {
        NexoServer nexoServer = new NexoServer(dataDir);
        nexoServer.server.start();
        return nexoServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** The identity a token was issued for, or null for a token this server never issued. */
    public String identityOf(String token) {
        return tokens.get(token);
    }

    private void providers(HttpExchange exchange) throws IOException {
        String appId = exchange.getRequestURI().getPath().substring(PROVIDERS_PATH.length());
        if (!"GET".equals(exchange.getRequestMethod()) || !providers.has(appId)) {
            answer(exchange, 404, "\"Aplicación desconocida\"");
            return;
        }
        JsonObject configuration = new JsonObject();
        configuration.add("Android", providers.get(appId));
        answer(exchange, 200, configuration.toString());
    }

    private void authenticate(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        String user = text(body, "User");
        String password = text(body, "Password");
        JsonObject result = new JsonObject();
        if (user != null && users.has(user) && users.get(user).getAsString().equals(password)) {
            result.addProperty("Result", 0);
            result.addProperty("Data", issue(user));
        } else {
            result.addProperty("Result", 1);
            result.addProperty("Data", "Usuario o contraseña incorrectos");
        }
        answer(exchange, 200, result.toString());
    }

    private void validate(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        String provider = "2".equals(text(body, "ProviderIdentifier")) ? "google"
                : "3".equals(text(body, "ProviderIdentifier")) ? "facebook" : null;
        if (provider == null || text(body, "Id") == null || text(body, "Token") == null) {
            answer(exchange, 400, "\"No se pudo validar la cuenta\"");
            return;
        }
        answer(exchange, 200, "\"" + issue(provider + ":" + text(body, "Id")) + "\"");
    }

    private String issue(String identity) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, identity);
        return token;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String text(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }

    private static JsonObject read(String path) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
