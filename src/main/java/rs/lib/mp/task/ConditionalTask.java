/*
 * Either does its work in doStart or skips it, and finishes as soon as doRun() returns.
 */
package rs.lib.mp.task;

/**
 * Runs doRun() only when doNeed() says so, and finishes either way.
 */
public abstract class ConditionalTask extends Task {
    protected abstract boolean doNeed();

    protected abstract void doRun();

    @Override
    protected void doStart() {
        if (doNeed()) {
            doRun();
        }
        done();
    }
}
