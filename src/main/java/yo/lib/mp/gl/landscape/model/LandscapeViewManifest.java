/*
 * Reads one view's settings from JSON once, into public final fields with matching getters; every
 * key is optional. An empty object, as built-in landscapes and manifests without a default view
 * supply, yields rotation 0, sky shown, level -1 and null depth, parallax and water.
 */
package yo.lib.mp.gl.landscape.model;

import json.JsonUtils;
import kotlinx.serialization.json.JsonObject;

/**
 * What a landscape's manifest tells of one of its views: its photo's rotation (a multiple of 90
 * degrees), whether sky shows above it, and its depth, parallax and water, when it has them.
 */
public class LandscapeViewManifest {
    public final int rotation;
    public final boolean wantSky;
    public final JsonObject depthInfo;
    public final ParallaxInfo parallaxInfo;
    public final JsonObject water;
    /** The landscape's height (in its own units) above which the HUD is hard to read, -1 for none. */
    public final int hudConflictLevel;

    public LandscapeViewManifest(JsonObject json) {
        JsonUtils u = JsonUtils.INSTANCE;
        String rotationText = u.getString(json, "rotation");
        // Numbers arrive as text, so a non-integer rotation or hudConflictLevel throws
        // NumberFormatException.
        rotation = rotationText == null ? 0 : Integer.parseInt(rotationText);
        // Only the exact text "false" hides the sky; a missing key or any other value keeps it.
        wantSky = !"false".equals(u.getString(json, "wantSky"));
        depthInfo = u.getObject(json, "depthInfo");
        JsonObject parallax = u.getObject(json, "parallaxInfo");
        parallaxInfo = parallax == null ? null : new ParallaxInfo(parallax);
        water = u.getObject(json, "water");
        String level = u.getString(json, "hudConflictLevel");
        hudConflictLevel = level == null ? -1 : Integer.parseInt(level);
    }

    public int getRotation() {
        return rotation;
    }

    public boolean getWantSky() {
        return wantSky;
    }

    public JsonObject getDepthInfo() {
        return depthInfo;
    }

    public ParallaxInfo getParallaxInfo() {
        return parallaxInfo;
    }

    public JsonObject getWater() {
        return water;
    }
}
