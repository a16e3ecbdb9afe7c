/*
 * Parses a landscape manifest JSON into an immutable name and default view, plus public flags and
 * per-orientation pivots. A built-in landscape skips fromJson and calls the constructor directly
 * with an empty view.
 */
package yo.lib.mp.gl.landscape.model;

import java.util.HashMap;

import json.JsonUtils;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.pixi.Point;

/**
 * A landscape's manifest (the landscape.ywlj file of a downloaded landscape): its name, its
 * default view and, per orientation ("portrait" 1, "landscape" 2), the pivot a wallpaper pans from.
 */
public class LandscapeManifest {
    public static final String FILE_NAME = "landscape.ywlj";

    private final String name;
    private final LandscapeViewManifest defaultView;
    /** The landscape's flags, read from the manifest's "flags" number. */
    public int flags;
    /** The icon of a landscape built into the app; 0 for one read from disk. */
    public int drawableId;
    /**
     * Keyed by orientation number and filled only by fromJson, so a manifest made with the
     * constructor has no entries.
     */
    private final HashMap<Integer, OrientationInfo> orientationInfos = new HashMap<>();

    public static class OrientationInfo {
        public final Point pivot = new Point();
    }

    public LandscapeManifest(String name, LandscapeViewManifest defaultView) {
        this.name = name;
        this.defaultView = defaultView;
    }

    public static LandscapeManifest fromJson(JsonObject json) {
        // A missing defaultView becomes an empty object, so the view takes every default instead
        // of being null.
        JsonObject view = JsonUtils.INSTANCE.getObject(json, "defaultView");
        LandscapeManifest manifest = new LandscapeManifest(JsonUtils.INSTANCE.getString(json, "name"),
                new LandscapeViewManifest(view != null ? view : new JsonObject(new HashMap<>())));
        String flags = JsonUtils.INSTANCE.getString(json, "flags");
        // flags is read as text and parsed as a decimal int; absent gives 0, and non-numeric text
        // throws NumberFormatException.
        manifest.flags = flags == null ? 0 : Integer.parseInt(flags);
        JsonObject orientations = JsonUtils.INSTANCE.getObject(json, "orientations");
        // The key stored is the array index plus one, so reordering this array would swap the
        // orientations getOrientationInfo returns.
        String[] names = {"portrait", "landscape"};
        for (int i = 0; i < names.length; i++) {
            JsonObject pivot = JsonUtils.INSTANCE.getObject(JsonUtils.INSTANCE.getObject(orientations, names[i]), "pivot");
            if (pivot == null) continue;
            OrientationInfo info = new OrientationInfo();
            // Float.parseFloat throws if the pivot lacks a numeric "x", which aborts the whole
            // parse.
            info.pivot.x = Float.parseFloat(JsonUtils.INSTANCE.getString(pivot, "x"));
            manifest.orientationInfos.put(i + 1, info);
        }
        return manifest;
    }

    public String getName() {
        return name;
    }

    public LandscapeViewManifest getDefaultView() {
        return defaultView;
    }

    /** The orientation's info, or null when the manifest gives none. */
    public OrientationInfo getOrientationInfo(int orientation) {
        return orientationInfos.get(orientation);
    }
}
