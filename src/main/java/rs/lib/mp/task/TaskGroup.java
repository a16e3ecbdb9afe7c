/*
 * Adds nothing to CompositeTask, so a group without children finishes as soon as it starts.
 */
package rs.lib.mp.task;

public class TaskGroup extends CompositeTask {
}
