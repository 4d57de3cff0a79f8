/*
 * Wipes the main local tables, but only when no readings are waiting to be uploaded. There is no
 * network call. The outcome is published right after the progress state, from the thread that
 * called execute.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;

import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class DeviceDataDeleteTask extends SyncTask {

    public DeviceDataDeleteTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DELETE);
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        // The check runs before any deletion, so the clear can never discard readings that have
        // not yet been sent.
        if (ReadingsDAO.hasLettureToUpload()) {
            publish(new ErrorState(
                    "Impossibile eliminare dati dal dispositivo: alcune letture effettuate " +
                            "devono ancora essere inviate."
              )
            );
        } else {
            CommonsDAO.clearMainTables();
            publish(new SuccessState("Operazione eseguita con successo!"));
        }
    }
}
