/*
 * Pushes a new terminal number for the current meter reader to the server. doWork writes the
 * number into the shared AppContext.Letturista object before the call, because that object is
 * itself the request body. The Retrofit callback then either persists it with save() or puts the
 * previous number back, so the in-memory object matches what the server accepted. Status moves
 * from StartedStatus to SuccessfulStatus or FailedStatus.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class NumeroTerminaleTask extends BaseTask{

    Logger log = LoggerFactory.getLogger(NumeroTerminaleTask.class);
    /**
     * Millisecond timestamp pattern, used only to mark START, CALL START, CALL END and END in the
     * debug log so the call can be timed.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    /**
     * Value to send, held until doWork runs.
     */
    private int numeroTerminale;

    public NumeroTerminaleTask(Context context,
                               String id,
                               String initialMessage,
                               int numeroTerminale) {
        // Marked UPLOAD because local data is sent to the server.
        super(context, id, initialMessage, TaskType.UPLOAD);
        this.numeroTerminale = numeroTerminale;

    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        setStatus(new StartedStatus());
        // Kept final so the anonymous callback can capture it and roll the shared object back if
        // the call does not succeed.
        final int oldNumeroTerminale = AppContext.Letturista.letturista_numero;
        AppContext.Letturista.letturista_numero = this.numeroTerminale;
        SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);
        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        // enqueue returns at once and the outcome arrives later in one of the two callbacks, so
        // doWork ends with the status still StartedStatus.
        service.updateNumeroTerminale(AppContext.Letturista.letturista_id, AppContext.Letturista).enqueue(new Callback<ApiResponse<Letturista>>() {

            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<Letturista>> call, Response<ApiResponse<Letturista>> response) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
                if(checkResponse(response)) {
                    // Saved only after the server accepts, so the database never holds a number
                    // the server rejected.
                    AppContext.Letturista.save();
                    setStatus(new SuccessfulStatus(response.body().message));
                } else {
                    // A rejected response restores the previous number: with 7 stored and 12
                    // requested, the object holds 7 again.
                    AppContext.Letturista.letturista_numero = oldNumeroTerminale;
                    setStatus(new FailedStatus(response.message()));
                }
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<Letturista>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                // Same rollback as a rejected response, for a call that never got a response at
                // all.
                AppContext.Letturista.letturista_numero = oldNumeroTerminale;
                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }

}
