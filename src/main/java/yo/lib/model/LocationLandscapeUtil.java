/*
 * Collects the ids of landscapes in the collection that are flagged new but not yet notified, and
 * marks those notified, applying each change.
 */
package yo.lib.model;

import java.util.ArrayList;
import java.util.List;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

/**
 * The new landscapes a location's user has not been told about yet. Every landscape can be shown
 * at every location, so the location only names whose user is asked.
 */
public class LocationLandscapeUtil {
    public static String[] findLandscapesToNotifyAbout(String locationId) {
        List<String> ids = new ArrayList<>();
        for (LandscapeInfo info : LandscapeInfoCollection.getAll().values()) {
            if (info.isNew && !info.isNotified) ids.add(info.getId());
        }
        return ids.toArray(new String[0]);
    }

    public static void markAllLandscapesNotified(String locationId) {
        // The id list is built first, so flags are set on that snapshot rather than while
        // iterating the collection; each landscape is invalidated and applied after its flag
        // changes.
        for (String id : findLandscapesToNotifyAbout(locationId)) {
            LandscapeInfo info = LandscapeInfoCollection.get(id);
            info.isNotified = true;
            info.invalidateAll();
            info.apply();
        }
    }
}
