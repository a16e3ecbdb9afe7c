/*
 * Supplies the task that BuilderTask adds as its child, called on BuilderTask's thread.
 */
package rs.lib.mp.task;

public interface TaskBuilder {
    Task build();
}
