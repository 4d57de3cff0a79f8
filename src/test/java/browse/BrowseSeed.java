package browse;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.core.AppState;
import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.activities.activation.ActivationActivityTest;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetooth;
import app.reading.ReadingSessionState;
import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Reader 7's work as the program's transmission downloads it from the stand-in server. */
final class BrowseSeed {
    /**
     * Kept across loads so a server from an earlier load is stopped first. 0 means none has been
     * started.
     */
    private static int port;

    static Context load() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        if (port > 0) StandInServer.stop(port);
        port = ActivationActivityTest.startServer(app);
        ActivationActivityTest.transmit(app);
        // getContext throws until the SDK is set up, so it is set up only once.
        try { WalkBySdk.getContext(); } catch (RuntimeException notYet) { // as GeaApplication does
            WalkBySdk.with(app, true, new WalkByBluetooth(app, BuildConfig.radioModel, null));
        }
        // Filters and session state are static. They are reset so an earlier test's choices and
        // counts don't shape this one.
        AppState.Filters.clearAll();
        AppState.OldFilters.clearAll();
        ReadingSessionState.reset();
        ReadingSessionState.loadedCount = 0;
        return app;
    }

    /** Lets worker threads and AsyncTasks finish and runs what they post to the main thread. */
    static void settle() throws InterruptedException {
        // A fixed 15 rounds of 40 ms, about 600 ms, each followed by running the main looper's
        // queue.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
