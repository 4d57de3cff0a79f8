/*
 * Schedules the tracker worker when AppState.Letturista.tracker is positive; otherwise it only
 * logs the stored tracker preferences.
 */
package app.core;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.services.TrackerWorker;

import java.util.concurrent.TimeUnit;

public class TrackerScheduler {
    public static void scheduleTracker(Context context) {
        if (AppState.Letturista.tracker > 0) {
            // Runs every 15 minutes under the unique name "TrackerWorker" with REPLACE, so calling
            // this again swaps the existing schedule instead of adding a second one. The logged
            // text is the string form of the operation's result future.
            PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(TrackerWorker.class, 15, TimeUnit.MINUTES).build();
            String message = "Tracker dispatched with SCHEDULE_RESULT = " + WorkManager.getInstance(context).enqueueUniquePeriodicWork("TrackerWorker", ExistingPeriodicWorkPolicy.REPLACE, workRequest).getResult();
            LogService.enqueueLog(context, "LOG_GEA_JOB", message);
        } else {
            // This branch leaves any previously enqueued "TrackerWorker" in place and only logs.
            String message = "Tracker " + AppUtils.getPreference(context, "PREF_KEY_TRACKER", Integer.class) + " url " + AppUtils.getPreference(context, "PREF_KEY_URL_TRACKER", String.class);
            LogService.enqueueLog(context, "LOG_GEA_JOB", message);
        }
    }
}
