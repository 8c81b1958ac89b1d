// Stands in for the app's back end, which can't be had here: one local HTTP server on the JDK's
// com.sun.net.httpserver that plays the POS services, the order handler and the cashless server
// (JSON in FCSResponse envelopes, the server_*_url strings point here) and the older XML
// transaction server (the BestRingCloud URLs of res/raw/appconfig), and S3 and Cognito Identity for
// the AWS SDK (AwsServices). It keeps what it is sent in
// memory (BackendState), starting from the seed data file stubs/backend/seed.json.
//
// Start it from the project directory with
//   java -cp <compiled stubs and app classes>:<class path> backend.BackendServer [port] [seed file]
// (port 8181 and stubs/backend/seed.json by default), or in a test with
//   BackendServer server = BackendServer.start(8181);  ...  server.reset();  ...  server.stop();
// The project directory (where src/main/res and src/main/assets are read) is the working
// directory or the first parent that has them, or the system property backend.projectDir.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    public static final int DEFAULT_PORT = 8181;
    public static final String HOST = "127.0.0.1";

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Which Authorization value a route takes: the app's api_authentication (POS services),
     * order_server_authentication (order handler) or api_cashless_authentication (cashless), or
     * none (health checks and the older XML server).
     */
    enum Realm {
        POS, ORDER, CASHLESS, NONE
    }

    interface Handler {
        Reply handle(Request request, BackendState state) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Realm realm;
        final Handler handler;

        Route(String method, String path, Realm realm, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.realm = realm;
            this.handler = handler;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Path projectDir;
    private final Path seed;
    private final Map<Realm, String> authentication = new LinkedHashMap<>();
    private final Crypter crypter;
    private final List<Route> routes = new ArrayList<>();
    private volatile BackendState state;

    private BackendServer(int port, Path seed) throws IOException {
        projectDir = findProjectDir();
        this.seed = seed != null ? seed : projectDir.resolve("stubs/backend/seed.json");
        String strings = new String(Files.readAllBytes(projectDir.resolve("src/main/res/values/strings.xml")),
                StandardCharsets.UTF_8);
        authentication.put(Realm.POS, stringResource(strings, "api_authentication"));
        authentication.put(Realm.ORDER, stringResource(strings, "order_server_authentication"));
        authentication.put(Realm.CASHLESS, stringResource(strings, "api_cashless_authentication"));
        try {
            crypter = new Crypter(new FileKeyczarReader(projectDir.resolve("src/main/assets/keys")));
        } catch (KeyczarException e) {
            throw new IOException("Unable to read the app's Keyczar key set", e);
        }
        state = BackendState.load(this.seed);

        new PosApi(this).register();
        new LegacyServer(this).register();
        new AwsServices(this).register();

        http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
    }

    /**
     * Starts a server on 127.0.0.1 with a fresh state from the default seed file.
     */
    public static BackendServer start(int port) throws IOException {
        return start(port, null);
    }

    /**
     * Starts a server on 127.0.0.1 with a fresh state read from the given seed file (null: the
     * default one).
     */
    public static BackendServer start(int port, Path seed) throws IOException {
        BackendServer server = new BackendServer(port, seed);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Drops everything the server was sent and starts again from a fresh copy of the seed.
     */
    public void reset() throws IOException {
        state = BackendState.load(seed);
    }

    /**
     * Drops everything the server was sent and starts from a fresh copy of another seed file.
     */
    public void reset(Path otherSeed) throws IOException {
        state = BackendState.load(otherSeed);
    }

    /**
     * Drops everything the server was sent and starts from a fresh copy of its seed, as the given
     * step changes it.
     */
    public void reset(Consumer<JsonObject> change) throws IOException {
        state = BackendState.load(seed, change);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /**
     * What the server holds now: the seed data and all it was sent.
     */
    public BackendState state() {
        return state;
    }

    Crypter crypter() {
        return crypter;
    }

    Path projectDir() {
        return projectDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path seed = args.length > 1 ? Paths.get(args[1]) : null;
        BackendServer server = start(port, seed);
        System.out.println("Back end stand-in listening on http://" + HOST + ":" + server.getPort()
                + " (seed " + server.seed.toAbsolutePath() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    void route(String method, String path, Realm realm, Handler handler) {
        routes.add(new Route(method, path, realm, handler));
    }

    private static Path findProjectDir() {
        String configured = System.getProperty("backend.projectDir");
        if (configured != null) {
            return Paths.get(configured).toAbsolutePath();
        }
        Path dir = Paths.get("").toAbsolutePath();
        for (Path candidate = dir; candidate != null; candidate = candidate.getParent()) {
            if (Files.isRegularFile(candidate.resolve("src/main/res/values/strings.xml"))
                    && Files.isDirectory(candidate.resolve("stubs/backend"))) {
                return candidate;
            }
        }
        return dir;
    }

    private static String stringResource(String stringsXml, String name) throws IOException {
        Matcher matcher = Pattern.compile("<string name=\"" + Pattern.quote(name) + "\"[^>]*>([^<]*)</string>")
                .matcher(stringsXml);
        if (!matcher.find()) {
            throw new IOException("No string resource " + name + " in strings.xml");
        }
        return matcher.group(1).trim();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            reply = dispatch(request);
            if ("HEAD".equals(request.method)) {
                reply = new Reply(reply.status, reply.contentType, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, state.error("Server error: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        if (reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply dispatch(Request request) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(request.path);
            if (!matcher.matches()) {
                continue;
            }
            pathKnown = true;
            boolean head = "HEAD".equals(request.method) && "GET".equals(route.method);
            if (!route.method.equals(request.method) && !head) {
                continue;
            }
            if (route.realm != Realm.NONE && !authentication.get(route.realm).equals(request.header("Authorization"))) {
                return Reply.json(401, state.error("Unauthorized: wrong or missing Authorization header"));
            }
            request.groups = new String[matcher.groupCount()];
            for (int i = 0; i < request.groups.length; i++) {
                request.groups[i] = matcher.group(i + 1);
            }
            BackendState current = state;
            try {
                synchronized (current) {
                    return route.handler.handle(request, current);
                }
            } catch (BadRequest e) {
                JsonObject body = current.error(e.getMessage());
                JsonArray errors = new JsonArray();
                JsonObject error = new JsonObject();
                error.addProperty("message", e.getMessage());
                errors.add(error);
                body.add("errors", errors);
                return Reply.json(400, body);
            }
        }
        return Reply.json(pathKnown ? 405 : 404,
                state.error((pathKnown ? "Method not allowed: " : "Not found: ") + request.method + " " + request.path));
    }

    /**
     * A request that can't be taken as it is; answered with HTTP 400 and the message.
     */
    static final class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }

    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Headers headers;
        final String body;
        String[] groups = new String[0];

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod().toUpperCase();
            path = exchange.getRequestURI().getRawPath();
            headers = exchange.getRequestHeaders();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                query.putAll(parseForm(rawQuery, true));
            }
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                body = out.toString(StandardCharsets.UTF_8.name());
            }
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String group(int index) {
            return groups[index];
        }

        long groupLong(int index) throws BadRequest {
            try {
                return Long.parseLong(groups[index]);
            } catch (NumberFormatException e) {
                throw new BadRequest("Not a number: " + groups[index]);
            }
        }

        /**
         * A query parameter, null when absent, empty or the text "null".
         */
        String q(String name) {
            String value = query.get(name);
            return value == null || value.trim().isEmpty() || value.equals("null") ? null : value.trim();
        }

        long qLong(String name, long fallback) throws BadRequest {
            String value = q(name);
            if (value == null) {
                return fallback;
            }
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new BadRequest("Query parameter " + name + " is not a number: " + value);
            }
        }

        long qLongRequired(String name) throws BadRequest {
            if (q(name) == null) {
                throw new BadRequest("Query parameter " + name + " is missing");
            }
            return qLong(name, 0);
        }

        boolean qBool(String name) {
            return "true".equalsIgnoreCase(q(name));
        }

        JsonElement json() throws BadRequest {
            if (body.trim().isEmpty()) {
                throw new BadRequest("The request has no body");
            }
            try {
                return JsonParser.parseString(body);
            } catch (JsonParseException e) {
                throw new BadRequest("The body is not JSON: " + e.getMessage());
            }
        }

        JsonObject jsonObject() throws BadRequest {
            JsonElement element = json();
            if (!element.isJsonObject()) {
                throw new BadRequest("The body is not a JSON object");
            }
            return element.getAsJsonObject();
        }
    }

    /**
     * Splits a=b&c=d. The older screens write their form fields without encoding them, so
     * decoding is asked for only where the writer encodes.
     */
    static Map<String, String> parseForm(String text, boolean decode) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            if (decode) {
                name = urlDecode(name);
                value = urlDecode(value);
            }
            fields.put(name, value);
        }
        return fields;
    }

    static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return text;
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(JsonElement body) {
            return json(200, body);
        }

        static Reply text(String body) {
            return new Reply(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply xml(String body) {
            return new Reply(200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType, body);
        }
    }
}
