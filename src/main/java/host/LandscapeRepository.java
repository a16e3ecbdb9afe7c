/*
 * Decides which landscape each location shows and turns that choice into an id to load. A choice
 * for a location waits in shared preferences under "location:<id>" until the location's info can
 * be found, and then it moves into that info. resolve reads the stored choice first, then the
 * info, then the global setting. getLandscapeId then swaps "#random" for the random controller's
 * current landscape and maps a server id to its download folder.
 */
package host;

import android.content.Context;
import android.content.SharedPreferences;

import k9.AppContext;
import landscape.LandscapeIdUtils;
import location.LocationInfo;
import location.LocationLookup;
import nd.LocationManager;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

/**
 * Which landscape each location shows. A location shows the landscape chosen for it, else the one
 * its info names, else the global one; "#random" stands for the random landscape.
 */
public class LandscapeRepository {
    public static final String RANDOM = "#random";
    public static final String GLOBAL = "#global";
    /**
     * The landscape built into the app, shown while no other can be.
     */
    public static final String NATIVE_LANDSCAPE_ID = "horse";

    public final RandomLandscapeController randomController;
    private final SharedPreferences store;

    public LandscapeRepository(Context context) {
        // Keys here are "global" and "location:<locationId>"; MODE_PRIVATE keeps the file to this
        // app.
        store = context.getSharedPreferences("landscapes", Context.MODE_PRIVATE);
        randomController = new RandomLandscapeController(context);
    }

    /**
     * Where the landscapes come from: those the app knows.
     */
    public LandscapeInfoCollection getSource() {
        // A new collection is made on every call.
        return new LandscapeInfoCollection();
    }

    public RandomLandscapeController getSettings() {
        return randomController;
    }

    public String getGlobalLandscapeId() {
        // With nothing saved, the global choice is "#random".
        return store.getString("global", RANDOM);
    }

    public void setGlobalLandscapeId(String landscapeId) {
        store.edit().putString("global", landscapeId).apply();
    }

    /**
     * Kept in the location's info when it is known, else here until it is.
     */
    public void setLandscapeIdForLocation(String locationId, String landscapeId) {
        LocationInfo info = findInfo(locationId);
        if (info == null) {
            store.edit().putString("location:" + locationId, landscapeId).apply();
            return;
        }
        // The stored choice is dropped once the info holds it; otherwise resolve, which reads the
        // store first, would keep returning the old value.
        store.edit().remove("location:" + locationId).apply();
        info.setLandscapeId(landscapeId);
        info.apply();
    }

    /**
     * The info of a location, "#home" being the home location's; null while it is not known.
     */
    private static LocationInfo findInfo(String locationId) {
        // Goes through the host's location manager, so AppContext must have been created before
        // this runs.
        String resolvedId = AppContext.getInstance().model.locationManager.resolveLocationId(locationId);
        return resolvedId == null ? null : LocationLookup.find(resolvedId);
    }

    /**
     * The landscape chosen for the location, maybe "#random".
     */
    public String resolve(String locationId) {
        String id = store.getString("location:" + locationId, null);
        if (id == null) {
            LocationInfo info = findInfo(locationId);
            id = info == null ? null : info.getLandscapeId();
        }
        // Example: with nothing stored and an info naming "#global", the global id is returned,
        // and that is "#random" when none was ever set.
        if (id == null || GLOBAL.equals(id)) {
            id = getGlobalLandscapeId();
        }
        return id;
    }

    public String findLandscapeIdForLocation(String locationId) {
        // A null location stands for the home location.
        return resolve(locationId == null ? LocationManager.HOME : locationId);
    }

    /**
     * The landscape to load for an id: "#random" gives the random landscape (the native one while
     * there is none), a server landscape gives the folder it is downloaded to.
     */
    public String getLandscapeId(String landscapeId) {
        String id = landscapeId;
        if (RANDOM.equals(id)) {
            id = randomController.getCurrentLandscapeId();
            // An empty current id means no random landscape has been picked yet.
            if (id.isEmpty()) {
                id = NATIVE_LANDSCAPE_ID;
            }
        }
        if (LandscapeIdUtils.isServerId(id)) {
            // A server id is shortened before its folder is looked up.
            return LandscapeIdUtils.getLandscapeDir(LandscapeIdUtils.toShortId(id));
        }
        return id;
    }

    public String getLandscapeIdForLocation(String locationId) {
        return getLandscapeId(resolve(locationId));
    }

    /**
     * Asks the server for a new random landscape, when it is time for one.
     */
    public Runnable getRandomizer() {
        return randomController::start;
    }
}
