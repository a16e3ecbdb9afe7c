/*
 * run() hands straight to the subclass's doRun() and adds nothing around it.
 */
package rs.lib.task;

/**
 * Work run in one call, on the caller's thread.
 */
public abstract class Task<T> {
    public void run() {
        doRun();
    }

    protected abstract void doRun();
}
