/*
 * Lists the ids of all landscape infos in the shared collection, as a new list that the caller may
 * change.
 */
package app.landscape;

import java.util.ArrayList;
import java.util.List;

import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

/**
 * The landscapes the app knows, by id.
 */
public class LandscapeCollection {
    public List<String> getIds() {
        return new ArrayList<>(LandscapeInfoCollection.getAll().keySet());
    }
}
