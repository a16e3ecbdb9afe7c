/*
 * A CompositeTask with nothing added, so it finishes as soon as it starts without children.
 */
package rs.lib.mp.task;

public class BaseTask extends CompositeTask {
}
