package it.fenletec.gea5.rest;

import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.status.CompletedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.UnauthenticatedStatus;

import java.util.Iterator;
import java.util.List;

/**
 * An handler synchronously scheduling jobs
 *
 */
public class TasksHandler implements BaseTask.StatusChangedListener {
    /**
     * Job scheduler listener
     */
    public interface TasksHandlerListener {
        /**
         * Update process status
         *
         * @param baseTask job that notifies a status change
         * @param status job current status
         */
        void notifyTaskChanged(BaseTask baseTask, Status status);
    }

    /**
     * Single pass over the list: once consumed, tasks are never rerun by this handler.
     */
    private Iterator<BaseTask> iterator;
    private TasksHandlerListener listener;

    /**
     * Initialize class and set completable list
     *
     * @param tasks list of job
     * @param listener scheduler events listener called when a status change
     */
    public TasksHandler( List<BaseTask> tasks, TasksHandlerListener listener ) {
        this.iterator = tasks.iterator();
        this.listener = listener;
    }

    /**
     * Start execution
     */
    public void start() {
        next();
    }

    /**
     * Runs the next task, if any. This listener is attached before doWork so that a status
     * reported synchronously is not missed.
     */
    private void next() {
        if ( iterator.hasNext() ) {
            BaseTask baseTask = iterator.next();
            baseTask.setStatusChangedListener( this );
            baseTask.doWork();
        }
    }

    /**
     * Forwards every status to the listener, but advances only on CompletedStatus. The chain stops
     * when the status is also an UnauthenticatedStatus, and it stops for good after a
     * non-completed status.
     */
    @Override
    public void onStatusChanged( BaseTask baseTask, Status status ) {
        listener.notifyTaskChanged( baseTask, status );

        if ( status instanceof CompletedStatus ) {
            if ( iterator.hasNext() && !( status instanceof UnauthenticatedStatus ) ) {
                next();
            }
        }
    }
}
