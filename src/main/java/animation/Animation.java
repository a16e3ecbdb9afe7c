/*
 * Keeps listeners in the order they were added and calls each one from the dispatch methods that
 * subclasses call at each stage.
 */
package animation;

import java.util.ArrayList;

/**
 * Something that runs over time and tells its listeners when it starts, ends, is cancelled or
 * repeats.
 */
public class Animation {
    public interface Listener {
        void onAnimationStart(Animation animation);

        void onAnimationEnd(Animation animation);

        void onAnimationCancel(Animation animation);

        void onAnimationRepeat(Animation animation);
    }

    /**
     * Duplicates are allowed: a listener added twice is called twice, and each removeListener call
     * drops one occurrence.
     */
    private final ArrayList<Listener> listeners = new ArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    protected void dispatchStart() {
        // Iterates over a copy, so a listener may add or remove listeners inside its callback
        // without a ConcurrentModificationException; such changes take effect from the next
        // dispatch.
        for (Listener l : new ArrayList<>(listeners)) l.onAnimationStart(this);
    }

    protected void dispatchEnd() {
        for (Listener l : new ArrayList<>(listeners)) l.onAnimationEnd(this);
    }

    protected void dispatchCancel() {
        for (Listener l : new ArrayList<>(listeners)) l.onAnimationCancel(this);
    }
}
