/*
 * Downloads the Fascetta records and replaces the local table with them. doWork sets Started,
 * obtains the service through RestClient, enqueues getFascette and returns. The callback then
 * either rebuilds the table and reports success with the server's message, or reports failure with
 * the throwable's message. Unlike the other download tasks, the rows are written through
 * CommonsDAO.insertFascette rather than createOrUpdate or per-entity save.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Fascetta;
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

public class FascetteTask extends BaseTask {

    /**
     * Logger for this task. The constructor parameter named log is a different value that shadows
     * it and goes to BaseTask.
     */
    Logger log = LoggerFactory.getLogger(FascetteTask.class);

    /**
     * Format for the debug timestamps: day, month, year, then hours, minutes, seconds and
     * milliseconds, in the default locale.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public FascetteTask(Context context, String log, String displayName) {
        super(context, log, displayName, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SyncDownService sincDownService = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        // Returns immediately after enqueueing, so status changes beyond Started happen only in
        // the callback methods below.
        sincDownService.getFascette().enqueue(new Callback<ApiResponse<List<Fascetta>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Fascetta>>> call, Response<ApiResponse<List<Fascetta>>> response) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                // A response rejected by checkResponse leaves this callback without setting any
                // status of its own.
                if (checkResponse(response)) {
                    // Clearing must come before the insert. Otherwise rows already stored would
                    // remain alongside the new ones, since insertFascette is called only with the
                    // new list.
                    CommonsDAO.clearTable(Fascetta.class);
                    CommonsDAO.insertFascette(response.body().data);

                    setStatus(new SuccessfulStatus(response.body().message));
                }

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Fascetta>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());

                // Failure is reported with the throwable's own message only.
                setStatus(new FailedStatus(t.getMessage()));

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }

}
