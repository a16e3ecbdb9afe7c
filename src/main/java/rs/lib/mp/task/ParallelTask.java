package rs.lib.mp.task;

/**
 * Runs beside the others until someone calls done().
 */
public class ParallelTask extends Task {
}
