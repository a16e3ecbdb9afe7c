// Stands in for the app's servers (weather, location info and search, landscapes, app data): a small HTTP server on 127.0.0.1 that answers from the data files in stubs/localserver/data.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

/**
 * Run it with "java -cp <class path> localserver.LocalServer [port] [data folder]". Each path
 * prefix has one handler, all registered in registerHandlers(); the longest prefix wins.
 */
public class LocalServer {
    public final File dataDir;
    public CommentsService comments;
    /**
     * Each request's path and query, in the order they came.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public LocalServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        registerHandlers();
        server.start();
    }

    /**
     * A server on a free port, serving the data files shipped in stubs/.
     */
    public static LocalServer start() throws IOException {
        return new LocalServer(0, new File("stubs/localserver/data"));
    }

    private void registerHandlers() {
        WeatherService weather = new WeatherService(this);
        register("/api/weather", weather::weather);
        register("/api/location_info", weather::locationInfo);
        register("/cgi-bin/location_suggestion_search/index.pl/autocomplete", weather::search);
        LandscapeService landscapes = new LandscapeService(this);
        register("/api/randomize_landscape", landscapes::randomize);
        register("/l/", landscapes::file);
        register("/api/landscape_info", landscapes::info);
        register("/api/like", landscapes::like);
        register("/api/dislike", landscapes::dislike);
        comments = new CommentsService();
        register("/api/commenter/token/new", comments::newToken);
        register("/api/oauth/google/login", comments::loginGoogle);
        register("/api/oauth/huawei/login", comments::loginHuawei);
        register("/api/commenter/self", comments::self);
        register("/api/commenter/name", comments::updateName);
        register("/api/comment/list", comments::rootList);
        register("/api/comment/subtree", comments::subTree);
        register("/api/comment/new", comments::post);
        register("/api/comment/delete", comments::delete);
        register("/api/comment/context", comments::context);
        register("/api/sky_mask", SkyMaskService::mask);
        register("/", e -> replyFile(e, new File(dataDir, "appdata" + e.getRequestURI().getPath())));
    }

    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /**
     * Handles the requests whose path starts with prefix, in place of any handler it had.
     */
    public void register(String prefix, Handler handler) {
        try {
            server.removeContext(prefix);
        } catch (IllegalArgumentException e) {
            // no handler yet
        }
        HttpHandler h = exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
        server.createContext(prefix, h);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The requests whose path starts with prefix.
     */
    public int count(String prefix) {
        synchronized (requests) {
            return (int) requests.stream().filter(r -> r.startsWith(prefix)).count();
        }
    }

    public static Map<String, String> query(HttpExchange exchange) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return result;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                result.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    public static JsonElement readJson(File file) throws IOException {
        return Json.Default.parseToJsonElement(Files.readString(file.toPath()));
    }

    public static JsonObject asObject(JsonElement e) {
        return JsonElementKt.getJsonObject(e);
    }

    public static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void replyJson(HttpExchange exchange, int code, JsonElement json) throws IOException {
        reply(exchange, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void replyError(HttpExchange exchange, int code, String message) throws IOException {
        replyJson(exchange, code, JsonBuilder.obj("error", message));
    }

    public static void replyFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            replyError(exchange, 404, "no file " + exchange.getRequestURI().getPath());
            return;
        }
        reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/localserver/data");
        LocalServer server = new LocalServer(port, dir);
        System.out.println("serving " + dir + " at " + server.url());
    }
}
