/*
 * Turns an Android Handler into an RxJava Scheduler. Each worker wraps a task in ScheduledRunnable
 * and posts it as a Message, marked asynchronous when the flag is set. The wrapper lets one task
 * be removed by itself and sends a thrown error to RxJavaPlugins.onError. Each message carries its
 * worker as the token, so the worker's dispose removes all of that worker's pending messages in
 * one call.
 */
package mainthread;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import h9.RxJavaPlugins;
import v8.Scheduler;
import w8.Disposable;

final class HandlerScheduler extends Scheduler {
    private final Handler handler;
    private final boolean async;

    /**
     * Constructs a {@link Scheduler Scheduler} posting to the given {@link Handler Handler}.
     * When {@code async} is true, posted messages are marked as asynchronous.
     */
    HandlerScheduler(Handler handler, boolean async) {
        this.handler = handler;
        this.async = async;
    }

    @Override
    public Scheduler.Worker createWorker() {
        return new HandlerWorker(handler, async);
    }

    private static final class ScheduledRunnable implements Runnable, Disposable {
        private final Handler handler;
        private final Runnable runnable;

        /**
         * Volatile, so a dispose on one thread is seen by isDisposed on another.
         */
        private volatile boolean disposed;

        ScheduledRunnable(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        @Override
        public void dispose() {
            // Removes the message only while it is still pending; a run already in progress is not
            // stopped.
            handler.removeCallbacks(this);
            disposed = true;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                RxJavaPlugins.onError(t);
            }
        }
    }

    private static final class HandlerWorker extends Scheduler.Worker {
        private final Handler handler;
        private final boolean async;

        private volatile boolean disposed;

        HandlerWorker(Handler handler, boolean async) {
            this.handler = handler;
            this.async = async;
        }

        @SuppressLint("NewApi")
        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            if (run == null) throw new NullPointerException("run == null");
            if (unit == null) throw new NullPointerException("unit == null");

            if (disposed) {
                return w8.b_2.a();
            }

            ScheduledRunnable scheduled = new ScheduledRunnable(handler, RxJavaPlugins.onSchedule(run));

            Message message = Message.obtain(handler, scheduled);
            message.obj = this; // Used as token for batch disposal of this worker's runnables.

            if (async) {
                message.setAsynchronous(true);
            }

            // The delay is cut to whole milliseconds, so 500 microseconds becomes 0 ms.
            handler.sendMessageDelayed(message, unit.toMillis(delay));

            // Re-check disposed state for removing in case we were racing a call to dispose().
            if (disposed) {
                handler.removeCallbacks(scheduled);
                return w8.b_2.a();
            }

            return scheduled;
        }

        @Override
        public void dispose() {
            // Setting the flag before the removal means a racing schedule either sees it at the
            // first check or removes its own message at the second.
            disposed = true;
            handler.removeCallbacksAndMessages(this /* token */);
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }
    }
}
