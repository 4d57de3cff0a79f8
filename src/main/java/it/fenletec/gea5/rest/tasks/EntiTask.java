/*
 * Downloads the Ente records and merges them into the local database. doWork sets the Started
 * status, enqueues getEnti and returns without waiting. The result is reported from the Retrofit
 * callback. An accepted response is written through CommonsDAO.createOrUpdate without clearing the
 * table first, then the task succeeds with the server's message. A transport failure sets a failed
 * status carrying the throwable's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Ente;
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

public class EntiTask extends BaseTask {

    /**
     * Logger field. The constructor's String parameter of the same name shadows it there and is
     * passed to BaseTask instead.
     */
    Logger log = LoggerFactory.getLogger(EntiTask.class);

    /**
     * Debug timestamp format: day/month/year, 24-hour time and milliseconds, using the default
     * locale.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public EntiTask(Context context, String log, String displayName) {
        super(context, log, displayName, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SyncDownService sincDownService = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        // The call runs asynchronously, so this method returns while the task is still Started,
        // and the final status comes from one of the callbacks.
        sincDownService.getEnti().enqueue(new Callback<ApiResponse<List<Ente>>>()   {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Ente>>> call, Response<ApiResponse<List<Ente>>> response) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                // If checkResponse returns false, no status is set here, and only the END debug
                // line follows.
                if (checkResponse(response)) {
                    // No clearTable precedes this call, so existing local Ente rows stay in place
                    // and the downloaded list is written over them. The effect of the true flag is
                    // decided inside CommonsDAO.
                    CommonsDAO.createOrUpdate(response.body().data, true);

                    //TODO: e i record che non sono più qui presenti  vanno cancellati
                    setStatus(new SuccessfulStatus(response.body().message));
                }

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Ente>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());

                // The failure status carries t.getMessage() as is, with no lookup of a wrapped
                // cause.
                setStatus(new FailedStatus(t.getMessage()));

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }

}
