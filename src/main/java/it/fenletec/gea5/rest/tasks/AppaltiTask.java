/*
 * Downloads the list of Appalto entries and replaces the stored set with it. After checkResponse
 * accepts the response, existing rows are dropped, a null nome is normalised to an empty string on
 * each item, and the whole list is written in one createOrUpdate call. Error and transport
 * failures set Failed or Unauthenticated status and leave the stored rows as they were.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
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

public class AppaltiTask extends BaseTask {
    Logger log = LoggerFactory.getLogger(AppaltiTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public AppaltiTask(Context context, String tag, String label) {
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
        // Queued asynchronously; the callback decides the final status after doWork has returned.
        serviceLog.getAppalti().enqueue(new Callback<ApiResponse<List<Appalto>>>() {
            @EverythingIsNonNull
            @Override
            public void onResponse(Call<ApiResponse<List<Appalto>>> call, Response<ApiResponse<List<Appalto>>> response) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                // A false result means the error status is already set and nothing is dropped.
                if (checkResponse(response)) {
                    // Dropped only after a successful response, so a failed call never empties the
                    // stored data.
                    CommonsDAO.dropAppalti();
                    // Normalised in place on the received objects before persisting, so no stored
                    // Appalto has a null nome. For example, an item arriving with nome null is
                    // saved with nome "".
                    for (Appalto a : response.body().data) {
                        if (a.nome == null)
                            a.nome = "";
                    }
                    // Logs whether this callback runs on the main thread, just before the bulk
                    // write.
                    logIfMainThread("AppaltiTask");
                    // The whole list is written in one call, after the loop has finished changing
                    // the items.
                    CommonsDAO.createOrUpdate(response.body().data);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @EverythingIsNonNull
            @Override
            public void onFailure(Call<ApiResponse<List<Appalto>>> call, Throwable t) {
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

                // The exception's own message is the failure reason, even when it is null.
                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }
}
