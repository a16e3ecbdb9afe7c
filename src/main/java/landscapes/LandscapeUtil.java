/*
 * Reads a landscape's display name from LandscapeInfoCollection, and tells photo ids from others
 * by their text alone.
 */
package landscapes;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

public class LandscapeUtil {
    /**
     * The landscape's name from its manifest, else its id.
     */
    public static String getName(String landscapeId) {
        LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
        return info != null && info.getHasManifest() ? info.getManifest().getName() : landscapeId;
    }

    /**
     * Whether the landscape is a photo: a file, folder or content uri rather than a built-in one.
     */
    public static boolean isPicture(String landscapeId) {
        // A path such as "/sdcard/a.jpg" or any "content:" uri counts as a photo; an id with no
        // slash does not.
        return landscapeId.contains("/") || landscapeId.startsWith("content:");
    }
}
