// Part of the stand-in for the app's servers (see LocalServer): the landscapes in data/landscape, one folder each, and a random pick among them.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kotlinx.serialization.json.JsonElementKt;

class LandscapeService {
    private final File dir;
    private final Random random = new Random();
    /**
     * Per landscape, each client's vote: 1 for a like, -1 for a dislike.
     */
    private final Map<String, Map<String, Integer>> votes = new HashMap<>();

    LandscapeService(LocalServer server) {
        dir = new File(server.dataDir, "landscape");
    }

    /**
     * Picks a landscape that is neither the current one nor in the history; when there is none
     * such, one that is not the current one, else any.
     */
    void randomize(HttpExchange exchange) throws IOException {
        Map<String, String> q = LocalServer.query(exchange);
        String current = q.getOrDefault("current", "");
        List<String> history = Arrays.asList(q.getOrDefault("history", "").split(","));
        String[] names = dir.list();
        if (names == null || names.length == 0) {
            LocalServer.replyError(exchange, 404, "no landscapes");
            return;
        }
        Arrays.sort(names);
        ArrayList<String> candidates = new ArrayList<>();
        for (String name : names) {
            if (!name.equals(current) && !history.contains(name)) candidates.add(name);
        }
        if (candidates.isEmpty()) {
            for (String name : names) {
                if (!name.equals(current)) candidates.add(name);
            }
        }
        if (candidates.isEmpty()) {
            candidates.addAll(Arrays.asList(names));
        }
        String id = candidates.get(random.nextInt(candidates.size()));
        LocalServer.replyJson(exchange, 200, JsonBuilder.obj("id", id));
    }

    /**
     * /l/<short id>/<file name>
     */
    void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/l/".length());
        if (path.contains("..")) {
            LocalServer.replyError(exchange, 400, "bad path");
            return;
        }
        LocalServer.replyFile(exchange, new File(dir, path));
    }

    void info(HttpExchange exchange) throws IOException {
        vote(exchange, 0);
    }

    void like(HttpExchange exchange) throws IOException {
        vote(exchange, 1);
    }

    void dislike(HttpExchange exchange) throws IOException {
        vote(exchange, -1);
    }

    /**
     * Records the client's vote, one per client, unless it is 0, and answers with the counts.
     */
    private synchronized void vote(HttpExchange exchange, int vote) throws IOException {
        Map<String, String> q = LocalServer.query(exchange);
        String lid = q.getOrDefault("lid", "");
        String id = lid.substring(lid.lastIndexOf('/') + 1);
        if (id.isEmpty() || !new File(dir, id).isDirectory()) {
            LocalServer.replyError(exchange, 404, "no landscape " + lid);
            return;
        }
        Map<String, Integer> landscapeVotes = votes.computeIfAbsent(id, k -> new HashMap<>());
        if (vote != 0) {
            landscapeVotes.put(q.get("cid"), vote);
        }
        int likes = 0;
        for (int v : landscapeVotes.values()) {
            if (v > 0) likes++;
        }
        LocalServer.replyJson(exchange, 200, JsonBuilder.obj("id", id, "likes", JsonElementKt.JsonPrimitive(likes),
                "dislikes", JsonElementKt.JsonPrimitive(landscapeVotes.size() - likes)));
    }
}
