package state;

/**
 * Base type of the states a sync task publishes while it runs and when it ends.
 */
public abstract class TaskState {
}
