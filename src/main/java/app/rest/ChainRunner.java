/*
 * Runs a list of SyncTask objects one at a time. start launches the first task, and each task
 * reports back through onResult. onResult forwards every event to the ChainListener and launches
 * the next task only after a DoneState. With an empty list, nothing runs and the listener is never
 * called.
 */
package app.rest;

import java.util.Iterator;
import java.util.List;

import app.sync.SyncTask;
import state.DoneState;
import state.TaskState;
import state.UnauthorizedState;

public class ChainRunner implements SyncTask.ResultListener {
    public interface ChainListener {
        void onEvent(SyncTask syncTask, TaskState state);
    }


    private Iterator<SyncTask> iterator;
    private ChainListener listener;

    public ChainRunner(List<SyncTask> tasks, ChainListener l) {
        iterator = tasks.iterator();
        listener = l;
    }

    /**
     * Registers this runner as the task's listener before executing it, so the task's results
     * return to onResult. Does nothing once the iterator is exhausted.
     */
    private void proceedNext() {
        if (iterator.hasNext()) {
            SyncTask task = iterator.next();
            task.setListener(this);
            task.execute();
        }
    }

    @Override
    public void onResult(SyncTask syncTask, TaskState state) {
        listener.onEvent(syncTask, state);
        // The chain moves on only when a task has ended (DoneState), and stops on an
        // UnauthorizedState.
        if ((state instanceof DoneState) && iterator.hasNext() && !(state instanceof UnauthorizedState)) {
            proceedNext();
        }
    }

    public void start() {
        proceedNext();
    }
}
