/*
 * Downloads the list of segnalazioni from the server and replaces the local table with it. doWork
 * marks the task started and sends one asynchronous request. The callback either stores the data
 * and reports success, or reports the transport failure's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Segnalazione;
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

/**
 * A single-request download task that has no paging and no child tasks.
 */
public class SegnalazioniTask extends BaseTask {

    Logger log = LoggerFactory.getLogger(SegnalazioniTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public SegnalazioniTask(Context ctx, String name, String desc) {
        super(ctx, name, desc, BaseTask.TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));

        setStatus(new StartedStatus());

        SyncDownService client = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
        // The call is enqueued, so doWork returns before any status other than StartedStatus is
        // set.
        Call<ApiResponse<List<Segnalazione>>> call = client.getSegnalazioni();
        call.enqueue(new Callback<ApiResponse<List<Segnalazione>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Segnalazione>>> call, Response<ApiResponse<List<Segnalazione>>> response) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
                // The table is changed only when checkResponse accepts the response. If it rejects
                // it, this callback sets no status of its own.
                if (checkResponse(response)) {
                    // The table is cleared before the insert, so any entry missing from the
                    // response disappears locally. A failure between the two calls would leave the
                    // table empty.
                    CommonsDAO.clearTable(Segnalazione.class);
                    CommonsDAO.createOrUpdate(response.body().data, true);
                    // The server's own message becomes the success text.
                    setStatus(new SuccessfulStatus(response.body().message));
                }
                log.debug("{} END {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Segnalazione>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());

                // Only the exception's own message is used here, which can be null, unlike the
                // cause-based text in RegisterTask.
                setStatus(new FailedStatus(t.getMessage()));

                log.debug("{} END {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
            }
        });
    }
}
