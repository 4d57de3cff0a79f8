package state;

/**
 * The task has started and is running.
 */
public class ProgressState extends TaskState {
}
