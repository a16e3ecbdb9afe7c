package yo.lib.mp.gl.landscape.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The landscapes the app knows: those built into it, registered at start, and those read from
 * disk.
 */
public class LandscapeInfoCollection {
    private static final HashMap<String, LandscapeInfo> infos = new HashMap<>();

    public static synchronized LandscapeInfo get(String id) {
        return infos.get(LandscapeInfo.normalizeId(id));
    }

    public static synchronized void put(LandscapeInfo info) {
        infos.put(LandscapeInfo.normalizeId(info.getId()), info);
    }

    public static synchronized Map<String, LandscapeInfo> getAll() {
        return new HashMap<>(infos);
    }
}
