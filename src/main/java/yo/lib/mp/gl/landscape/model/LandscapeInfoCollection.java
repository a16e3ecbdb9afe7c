/*
 * Maps normalized landscape ids to LandscapeInfo in one static map guarded by the class lock. get
 * and put normalize ids the same way. get also builds any of the three built-in landscapes on its
 * first request and caches it, so the copy getAll returns lists a built-in only after that.
 */
package yo.lib.mp.gl.landscape.model;

import java.util.HashMap;
import java.util.Map;

import app.landscape.LandscapeCollection;
import kotlinx.serialization.json.JsonObject;
import landscapes.EmptyLandscape;

/**
 * The landscapes the app knows: those built into it, registered at start, and those read from
 * disk.
 */
public class LandscapeInfoCollection {
    private static final HashMap<String, LandscapeInfo> infos = new HashMap<>();

    /**
     * The landscapes built into the app, by the last part of the id the app names each with (its
     * package, then this name), and their manifest names. Their art is not in the app: each shows
     * only the sky.
     */
    private static final String[][] builtIn = {{"village", "Village"}, {"ocean", "Ocean"}, {"sky", "Sky"}};

    public static synchronized LandscapeInfo get(String id) {
        String key = LandscapeInfo.normalizeId(id);
        LandscapeInfo info = infos.get(key);
        return info != null || key == null ? info : findBuiltIn(key);
    }

    /**
     * Runs only from get, under the class lock. Example: "a.ocean" has its last dot at 1, so the
     * part after it, "ocean", matches and the manifest is named "Ocean". "ocean" (no dot),
     * ".ocean" (dot at 0) and any id holding a slash or colon return null.
     */
    private static LandscapeInfo findBuiltIn(String id) {
        int dot = id.lastIndexOf('.');
        if (dot <= 0 || id.contains("/") || id.contains(":")) return null;
        for (String[] landscape : builtIn) {
            if (!landscape[0].equals(id.substring(dot + 1))) continue;
            LandscapeInfo info = new LandscapeInfo(id);
            // An empty view JSON gives rotation 0, sky shown and no depth, parallax or water.
            info.setManifest(new LandscapeManifest(landscape[1], new LandscapeViewManifest(new JsonObject(new HashMap<>()))));
            info.setLandscapeBuilder(EmptyLandscape::new);
            infos.put(id, info);
            return info;
        }
        return null;
    }

    public static synchronized void put(LandscapeInfo info) {
        infos.put(LandscapeInfo.normalizeId(info.getId()), info);
    }

    public static synchronized Map<String, LandscapeInfo> getAll() {
        return new HashMap<>(infos);
    }

    public LandscapeCollection getLandscapes() {
        return new LandscapeCollection();
    }
}
