/*
 * Task.runChildren asks finishesWithoutChildren whether a run with no children calls done().
 */
package rs.lib.mp.task;

/**
 * A task that finishes when all its children have, at once when it has none.
 */
public class CompositeTask extends Task {
    @Override
    boolean finishesWithoutChildren() {
        return true;
    }
}
