/*
 * A process-wide singleton holding the main thread controller and a main-looper Handler, both made
 * on first request under the instance lock, plus the application context.
 */
package core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import k9.AppContext;
import rs.lib.mp.thread.MainThreadController;
import rs.lib.mp.thread.ThreadController;

/**
 * The app's threads: the main thread controller, and the application context that the app's
 * start hands in.
 */
public class ThreadManager {
    public static final ThreadManager instance = new ThreadManager();

    private MainThreadController mainThreadController;
    private Handler handler;
    private Context context;

    public synchronized ThreadController getMainThreadController() {
        if (mainThreadController == null) {
            // Made once and kept for the life of the instance; release() does not drop it.
            mainThreadController = new MainThreadController();
        }
        return mainThreadController;
    }

    public synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Lets go of the main-thread handler; the next getHandler() makes a new one.
     */
    public synchronized void release() {
        handler = null;
    }

    public void assertThread() {
        // Creates the controller first if needed, then lets it check the calling thread.
        getMainThreadController().checkThread();
    }

    public Context getContext() {
        // Returns null until setContext has been called.
        return context;
    }

    public void setContext(Context context) {
        // Only the application context is kept, never the activity or service passed in.
        this.context = context.getApplicationContext();
    }
}
