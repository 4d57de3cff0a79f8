package app.core;

import android.content.Context;

import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.services.TrackerWorker;

import java.util.concurrent.TimeUnit;

public class TrackerScheduler {
    public static void scheduleTracker(Context context) {
        if (AppState.Letturista.tracker > 0) {
            d1.o_2 workRequest = new d1.o_2.a_2(TrackerWorker.class, 15, TimeUnit.MINUTES).a();
            String message = "Tracker dispatched with SCHEDULE_RESULT = " + d1.u_2.d(context).c("TrackerWorker", d1.d_2.REPLACE, workRequest).getResult();
            LogService.enqueueLog(context, "LOG_GEA_JOB", message);
        } else {
            String message = "Tracker " + AppUtils.getPreference(context, "PREF_KEY_TRACKER", Integer.class) + " url " + AppUtils.getPreference(context, "PREF_KEY_URL_TRACKER", String.class);
            LogService.enqueueLog(context, "LOG_GEA_JOB", message);
        }
    }
}
