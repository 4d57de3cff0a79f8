package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.TipoRilevazione;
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

public class TipiRilevazioneTask extends BaseTask {

    Logger log = LoggerFactory.getLogger(TipiRilevazioneTask.class);
    /**
     * Timestamp format for the debug log, with milliseconds so request duration can be read off
     * the START and END lines.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public TipiRilevazioneTask(Context context, String uuid, String carnet) {
        super(context, uuid, carnet, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        // Queued asynchronously; the result is handled only in the callback.
        Call<ApiResponse<List<TipoRilevazione>>> request = service.getTipiRilevazione();
        request.enqueue(new Callback<ApiResponse<List<TipoRilevazione>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<TipoRilevazione>>> call,
                                   Response<ApiResponse<List<TipoRilevazione>>> response) {

                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                // A refused response leaves both the local data and the status untouched here.
                if (checkResponse(response)) {

                    // Rows are merged without clearing the table, so entries the server stops
                    // sending remain stored locally.
                    CommonsDAO.createOrUpdate(response.body().data, true);

                    setStatus(new SuccessfulStatus(response.body().message));
                }

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<TipoRilevazione>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                // The error text shown for this task is the throwable's message alone.
                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }
}
