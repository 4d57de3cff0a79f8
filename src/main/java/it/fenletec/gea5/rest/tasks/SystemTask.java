package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class SystemTask extends BaseTask {

    Logger log = LoggerFactory.getLogger(SystemTask.class);
    /**
     * Formats the debug log timestamps only, down to milliseconds.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public SystemTask(Context context, String uuid, String carnet) {
        super(context, uuid, carnet, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        // The call runs in the background; doWork finishes as soon as it is queued.
        Call<ApiResponse<List<GeaSystem>>> request = service.getSystem();
        request.enqueue(new Callback<ApiResponse<List<GeaSystem>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<GeaSystem>>> call, Response<ApiResponse<List<GeaSystem>>> response) {

                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                // Both the delete and the save happen only for a response that checkResponse
                // accepts, so a rejected reply never empties the table.
                if (checkResponse(response)) {

                    // Elimina dati pre-esistenti e salva dati aggiornati
                    CommonsDAO.clearTable(GeaSystem.class);
                    // Since the table was emptied just before, rows the server no longer sends
                    // disappear locally, and an empty list leaves the table empty. Unlike the
                    // other download tasks, no second argument is passed here.
                    CommonsDAO.createOrUpdate(response.body().data);

                    setStatus(new SuccessfulStatus(response.body().message));
                }

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<GeaSystem>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                // Only the throwable's message is kept in the status; the stack trace is not
                // logged.
                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }
}
