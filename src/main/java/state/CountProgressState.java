package state;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress of a task that runs a chain of sub-tasks: keeps every sub-task state and counts the
 * sub-tasks that have ended.
 */
public class CountProgressState extends TaskState {
    private final int totalCount;
    private int completedCount;
    private final List<TaskState> results = new ArrayList<>();

    public CountProgressState(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Every state is kept, but only ended ones raise the count, so errors and warnings count as
     * completed while progress states do not.
     */
    public void addResult(TaskState result) {
        results.add(result);
        if (result instanceof DoneState)
            completedCount++;
    }

    public List<TaskState> getResults() {
        return results;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
