package mainthread;

import android.os.Handler;
import android.os.Looper;

import t8.RxAndroidPlugins;
import v8.Scheduler;

/**
 * Holds the {@link Scheduler} that runs work on the Android main thread.
 */
public final class MainThreadScheduler {
    /**
     * The plugin hook receives a factory rather than an instance, so it may supply its own
     * scheduler and the HandlerScheduler is not built at all.
     */
    private static final Scheduler scheduler =
            RxAndroidPlugins.initMainThreadScheduler(MainThreadScheduler::createMainScheduler);

    private static Scheduler createMainScheduler() {
        return MainSchedulerHolder.scheduler;
    }

    /**
     * Returns the main thread scheduler, passed through the plugin hook.
     *
     * @return the main thread {@link Scheduler}
     */
    public static Scheduler getMainScheduler() {
        return RxAndroidPlugins.onMainThreadScheduler(scheduler);
    }

    /**
     * The holder class delays creating the main-looper Handler until the factory is first called.
     */
    private static final class MainSchedulerHolder {
        static final Scheduler scheduler =
                new HandlerScheduler(new Handler(Looper.getMainLooper()), true);
    }
}
