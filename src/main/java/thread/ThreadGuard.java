/*
 * Throws IllegalStateException, naming the current thread, when called on any thread whose looper
 * is not the main looper, including threads that have no looper.
 */
package thread;

import android.os.Looper;

public final class ThreadGuard {
    private ThreadGuard() {
    }

    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not the main thread, " + Thread.currentThread().getName());
        }
    }
}
