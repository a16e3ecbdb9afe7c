// Part of the stand-in for the app's servers (see LocalServer): the comments service. It keeps its sessions, commenters and comments in memory while it runs.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

/**
 * A session starts with a new token and is anonymous until a sign-in provider's token is handed in
 * with it. Comments hang under "root" or under another comment of the same path.
 */
public class CommentsService {
    public final SignInProvider google = new SignInProvider("google");
    public final SignInProvider huawei = new SignInProvider("huawei");
    /**
     * A session's token expires this long after it was made.
     */
    public volatile long tokenLifetimeMs = 30L * 24 * 60 * 60 * 1000;

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Commenter> commenters = new HashMap<>();
    private final List<Comment> comments = new ArrayList<>();

    private static class Session {
        final long created = System.currentTimeMillis();
        Commenter commenter;
    }

    private static class Commenter {
        final String hex = newHex();
        String name;
    }

    private static class Comment {
        final String hex = newHex();
        String path;
        String parentHex;
        String author;
        String text;
        Commenter commenter;
    }

    synchronized void newToken(HttpExchange exchange) throws IOException {
        String token = newHex();
        sessions.put(token, new Session());
        LocalServer.replyJson(exchange, 200, JsonBuilder.obj("commenterToken", token));
    }

    void loginGoogle(HttpExchange exchange) throws IOException {
        login(exchange, google);
    }

    void loginHuawei(HttpExchange exchange) throws IOException {
        login(exchange, huawei);
    }

    private synchronized void login(HttpExchange exchange, SignInProvider provider) throws IOException {
        Map<String, String> q = LocalServer.query(exchange);
        Session session = session(exchange, q.get("commenterToken"));
        if (session == null) {
            return;
        }
        String name = provider.nameOf(q.getOrDefault("idToken", ""));
        if (name == null) {
            LocalServer.replyError(exchange, 401, "not signed in with " + provider.id);
            return;
        }
        session.commenter = commenters.computeIfAbsent(provider.id + ":" + name, k -> new Commenter());
        if (session.commenter.name == null) {
            session.commenter.name = name;
        }
        LocalServer.replyJson(exchange, 200, JsonBuilder.obj("commenter", toJson(session.commenter)));
    }

    synchronized void self(HttpExchange exchange) throws IOException {
        Commenter commenter = commenter(exchange, body(exchange));
        if (commenter != null) {
            LocalServer.replyJson(exchange, 200, toJson(commenter));
        }
    }

    synchronized void updateName(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        Commenter commenter = commenter(exchange, body);
        if (commenter != null) {
            commenter.name = string(body, "name");
            LocalServer.replyJson(exchange, 200, JsonBuilder.obj("commenter", toJson(commenter)));
        }
    }

    /**
     * One page of the comments under "root", newest first unless the sort is "oldest".
     */
    synchronized void rootList(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        if (session(exchange, string(body, "commenterToken")) == null) {
            return;
        }
        List<Comment> roots = children(string(body, "path"), "root");
        if (!"oldest".equals(string(body, "sort"))) {
            Collections.reverse(roots);
        }
        int pageSize = integer(body, "pageSize");
        int from = Math.min(roots.size(), integer(body, "page") * pageSize);
        replyList(exchange, roots.subList(from, Math.min(roots.size(), from + pageSize)));
    }

    /**
     * Every comment under the parent, each after the one it answers.
     */
    synchronized void subTree(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        if (session(exchange, string(body, "commenterToken")) != null) {
            replyList(exchange, subTree(string(body, "path"), string(body, "parentHex")));
        }
    }

    synchronized void post(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        Commenter commenter = commenter(exchange, body);
        if (commenter == null) {
            return;
        }
        Comment comment = new Comment();
        comment.path = string(body, "path");
        comment.parentHex = string(body, "parentHex");
        Comment parent = find(comment.parentHex);
        if (!comment.parentHex.equals("root") && (parent == null || !parent.path.equals(comment.path))) {
            LocalServer.replyError(exchange, 400, "no comment " + comment.parentHex + " on " + comment.path);
            return;
        }
        comment.author = string(body, "author");
        comment.text = string(body, "comment");
        comment.commenter = commenter;
        comments.add(comment);
        LocalServer.replyJson(exchange, 200, JsonBuilder.obj("commentHex", comment.hex));
    }

    /**
     * Only its author deletes a comment; the replies under it go with it.
     */
    synchronized void delete(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        Commenter commenter = commenter(exchange, body);
        if (commenter == null) {
            return;
        }
        Comment comment = find(string(body, "commentHex"));
        if (comment == null) {
            LocalServer.replyError(exchange, 404, "no such comment");
        } else if (comment.commenter != commenter) {
            LocalServer.replyError(exchange, 403, "not the author");
        } else {
            comments.removeAll(subTree(comment.path, comment.hex));
            comments.remove(comment);
            LocalServer.replyJson(exchange, 200, JsonBuilder.obj("success", JsonElementKt.JsonPrimitive(true)));
        }
    }

    synchronized void context(HttpExchange exchange) throws IOException {
        Comment comment = find(string(body(exchange), "commentHex"));
        if (comment == null) {
            LocalServer.replyError(exchange, 404, "no such comment");
        } else {
            LocalServer.replyJson(exchange, 200, JsonBuilder.obj("path", comment.path, "parentHex", comment.parentHex));
        }
    }

    /**
     * The session of a token that has not expired; else replies 401 and returns null.
     */
    private Session session(HttpExchange exchange, String token) throws IOException {
        Session session = token == null ? null : sessions.get(token);
        if (session == null || System.currentTimeMillis() >= session.created + tokenLifetimeMs) {
            LocalServer.replyError(exchange, 401, session == null ? "unknown token" : "token expired");
            return null;
        }
        return session;
    }

    /**
     * Who is signed in with the body's token; else replies 401 and returns null.
     */
    private Commenter commenter(HttpExchange exchange, JsonObject body) throws IOException {
        Session session = session(exchange, string(body, "commenterToken"));
        if (session != null && session.commenter == null) {
            LocalServer.replyError(exchange, 401, "not signed in");
        }
        return session == null ? null : session.commenter;
    }

    private Comment find(String hex) {
        for (Comment c : comments) {
            if (c.hex.equals(hex)) return c;
        }
        return null;
    }

    private List<Comment> children(String path, String parentHex) {
        List<Comment> result = new ArrayList<>();
        for (Comment c : comments) {
            if (c.path.equals(path) && c.parentHex.equals(parentHex)) result.add(c);
        }
        return result;
    }

    private List<Comment> subTree(String path, String parentHex) {
        List<Comment> result = new ArrayList<>();
        for (Comment c : children(path, parentHex)) {
            result.add(c);
            result.addAll(subTree(path, c.hex));
        }
        return result;
    }

    private void replyList(HttpExchange exchange, List<Comment> list) throws IOException {
        List<JsonElement> items = new ArrayList<>();
        for (Comment c : list) {
            items.add(JsonBuilder.obj("commentHex", c.hex, "parentHex", c.parentHex, "commenterHex", c.commenter.hex,
                    "name", c.commenter.name, "comment", c.text, "author", c.author));
        }
        LocalServer.replyJson(exchange, 200, JsonBuilder.obj("comments", JsonBuilder.array(items)));
    }

    private static JsonObject toJson(Commenter commenter) {
        return JsonBuilder.obj("commenterHex", commenter.hex, "name", commenter.name);
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return LocalServer.asObject(Json.Default.parseToJsonElement(text));
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null ? null : JsonElementKt.getJsonPrimitive(e).getContent();
    }

    private static int integer(JsonObject o, String key) {
        return Integer.parseInt(string(o, key));
    }

    private static String newHex() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
