package core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.core.AppState;
import app.rest.ChainRunner;
import app.sync.MessageUploadSync;
import app.sync.ReadingsUploadJob;
import app.sync.SyncTask;
import it.fenletec.gea5.services.LogService;
import state.TaskState;

/**
 * Automatic sync, started by the main menu on resume and after a transmission: sends in the
 * background, without a dialog, the readings done on the device and the read flags of messages.
 */
public class SyncStarter implements ChainRunner.ChainListener {

    private final Context context;

    public SyncStarter(Context context) {
        this.context = context;
    }

    /**
     * Without a logged-in reader, no task is built and nothing is sent.
     */
    public void start() {
        // nothing can be sent before a reader has logged in
        if (AppState.Letturista == null || AppState.Letturista.letturista_id <= 0)
            return;
        List<SyncTask> tasks = new ArrayList<>();
        // Readings are listed before the message read flags.
        tasks.add(new ReadingsUploadJob(context, "letture-upload", "Invio letture…", false, false));
        tasks.add(new MessageUploadSync(context, "update-messaggi", null));
        new ChainRunner(tasks, this).start();
    }

    @Override
    public void onEvent(SyncTask syncTask, TaskState state) {
        // Each reported state is only logged, as task name plus state class, for example
        // "letture-upload: SuccessState". Nothing is shown to the user.
        LogService.enqueueLog(context, "GEA_SYNC", syncTask.getName() + ": " + state.getClass().getSimpleName());
    }
}
