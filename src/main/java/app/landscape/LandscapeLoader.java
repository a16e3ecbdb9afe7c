/*
 * load() reads the collection's ids, runs the onReady callback, and then dispatches a LoadEvent on
 * loadedSignal. The event carries the loader and a result: cancelled when the collection has no
 * ids, loaded otherwise. The title and guideType are only stored here.
 */
package app.landscape;

import java.util.List;

import events.EventSignal;
import rs.lib.mp.event.Event;

/**
 * Gets a landscape collection ready for a screen that lists it; onReady runs once it is.
 */
public class LandscapeLoader {
    public static final int TYPE_DEFAULT = GuideType.DEFAULT;
    public static final int RESULT_CANCELLED = 0;
    public static final int RESULT_LOADED = 1;

    public final EventSignal<Event> loadedSignal = new EventSignal<>();
    public int guideType = TYPE_DEFAULT;
    private final LandscapeCollection collection;
    private final Runnable onReady;
    private String title;

    public LandscapeLoader(LandscapeCollection collection, Runnable onReady) {
        this.collection = collection;
        this.onReady = onReady;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Ready once the collection lists its landscapes; loadedSignal then tells whether it had any.
     */
    public void load() {
        List<String> ids = collection.getIds();
        // onReady runs before the signal, so its work is done by the time listeners hear the
        // result.
        onReady.run();
        loadedSignal.dispatch(new LoadEvent(this, ids.isEmpty() ? RESULT_CANCELLED : RESULT_LOADED));
    }

    public static class LoadEvent extends Event {
        public final LandscapeLoader loader;
        public final int result;

        public LoadEvent(LandscapeLoader loader, int result) {
            super("loaded");
            this.loader = loader;
            this.result = result;
        }
    }
}
