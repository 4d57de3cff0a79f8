/*
 * Downloads the terminal load list and replaces the local CaricoTerminale table with it. doWork
 * sets Started and queues the request. On an accepted response the callback clears the table,
 * writes all received rows in one createOrUpdate call and sets Successful with the server's
 * message. Non-2xx responses are handled by checkResponse, and transport errors set Failed with
 * the exception message; in both cases the stored rows stay unchanged.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.CaricoTerminale;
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

public class CarichiTerminaliTask extends BaseTask {
    Logger log = LoggerFactory.getLogger(CarichiTerminaliTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public CarichiTerminaliTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        // Reported before the request, so the listener can show progress while the call is
        // pending.
        setStatus(new StartedStatus());
        SyncDownService serviceLog = RestClient.getServiceLog(context, SyncDownService.class);
        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        // Asynchronous: doWork returns at once, and the outcome arrives in one of the two
        // callbacks below.
        serviceLog.getCarichiTerminali().enqueue(new Callback<ApiResponse<List<CaricoTerminale>>>() {
            @EverythingIsNonNull
            @Override
            public void onResponse(Call<ApiResponse<List<CaricoTerminale>>> call, Response<ApiResponse<List<CaricoTerminale>>> response) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                // When this is false, checkResponse has already set the error status and the table
                // is not touched.
                if (checkResponse(response)) {
                    // Cleared first so the table holds exactly the downloaded rows; an empty list
                    // leaves it empty.
                    CommonsDAO.clearTable(CaricoTerminale.class);
                    // Unlike the single-argument overload used for Appalto, this call passes true
                    // as a second argument.
                    CommonsDAO.createOrUpdate(response.body().data, true);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @EverythingIsNonNull
            @Override
            public void onFailure(Call<ApiResponse<List<CaricoTerminale>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());

                // Only the exception's own message is reported, not its cause's.
                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }
}
