/*
 * Schedules a repeating background tracker job through WorkManager when the current reader's
 * tracker setting is positive; otherwise it only logs the stored tracker preference and tracker
 * URL.
 */
package it.fenletec.gea5.common;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.services.TrackerWorker;

import java.util.concurrent.TimeUnit;

public class TrackerHelper {

    /**
     * Controlla se avviare shedulazione tracker
     */
    public static void checkAndLaunchTrackerJob(Context context) {
        // Zero or negative skips scheduling; a job enqueued earlier is not cancelled here.
        if (AppContext.Letturista.tracker > 0) {

            // Fifteen minutes is WorkManager's minimum periodic interval.
            PeriodicWorkRequest workRequest =
                    new PeriodicWorkRequest.Builder(TrackerWorker.class, 15, TimeUnit.MINUTES).build();

            // The unique name with REPLACE means repeated calls swap the existing schedule instead
            // of adding duplicates.
            Operation operation = WorkManager
                    .getInstance(context)
                    .enqueueUniquePeriodicWork("TrackerWorker", ExistingPeriodicWorkPolicy.REPLACE, workRequest);

            // getResult() returns a future, so this logs without waiting for enqueueing to finish.
            GeaApplication.log.info("LOG_GEA_JOB Tracker dispatched with SCHEDULE_RESULT = " + operation.getResult());

        } else {
            GeaApplication.log.info("LOG_GEA_JOB Tracker " +
                    UtilityHelper.readFromPreferences(context, "PREF_KEY_TRACKER", Integer.class) + " url " +
                    UtilityHelper.readFromPreferences(context, "PREF_KEY_URL_TRACKER", String.class));
        }
    }
}
