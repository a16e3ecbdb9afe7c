package yo.lib.mp.gl.landscape.model;

import java.util.HashMap;

import json.JsonUtils;
import kotlinx.serialization.json.JsonObject;

/**
 * A landscape's manifest (the landscape.ywlj file of a downloaded landscape): its name and its
 * default view.
 */
public class LandscapeManifest {
    public static final String FILE_NAME = "landscape.ywlj";

    private final String name;
    private final LandscapeViewManifest defaultView;
    /** The landscape's flags, read from the manifest's "flags" number. */
    public int flags;

    public LandscapeManifest(String name, LandscapeViewManifest defaultView) {
        this.name = name;
        this.defaultView = defaultView;
    }

    public static LandscapeManifest fromJson(JsonObject json) {
        JsonObject view = JsonUtils.INSTANCE.getObject(json, "defaultView");
        LandscapeManifest manifest = new LandscapeManifest(JsonUtils.INSTANCE.getString(json, "name"),
                new LandscapeViewManifest(view != null ? view : new JsonObject(new HashMap<>())));
        String flags = JsonUtils.INSTANCE.getString(json, "flags");
        manifest.flags = flags == null ? 0 : Integer.parseInt(flags);
        return manifest;
    }

    public String getName() {
        return name;
    }

    public LandscapeViewManifest getDefaultView() {
        return defaultView;
    }
}
