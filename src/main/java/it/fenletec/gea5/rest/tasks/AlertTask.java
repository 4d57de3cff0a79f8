/*
 * Downloads the alert list and replaces the local Alert table with it. doWork sets Started and
 * queues the request; the callback then either clears the table and saves each received alert, or
 * leaves the table untouched and lets checkResponse or the failure handler set the error status.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Alert;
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

public class AlertTask extends BaseTask {
    Logger log = LoggerFactory.getLogger(AlertTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public AlertTask(Context context, String tag, String label) {
        super(context, tag, label, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        setStatus(new StartedStatus());
        SyncDownService serviceLog = RestClient.getServiceLog(context, SyncDownService.class);
        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        // Asynchronous: the final status is set on the callback, after doWork returns.
        serviceLog.getAlert().enqueue(new Callback<ApiResponse<List<Alert>>>() {
            @EverythingIsNonNull
            @Override
            public void onResponse(Call<ApiResponse<List<Alert>>> call, Response<ApiResponse<List<Alert>>> response) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                // On any non-2xx response, checkResponse has already set Unauthenticated or
                // Failed, so nothing else happens here and the old alerts stay.
                if (checkResponse(response)) {
                    // The table is cleared before saving, so the result mirrors the server list
                    // exactly; an empty list leaves no alerts stored.
                    CommonsDAO.clearTable(Alert.class);

                    // Each entity saves itself one row at a time, unlike the bulk createOrUpdate
                    // used by the other download tasks.
                    for (Alert alert : response.body().data) {
                        alert.save();
                    }

                    // The success text comes from the server's message field rather than a fixed
                    // string.
                    setStatus(new SuccessfulStatus(response.body().message));
                }
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @EverythingIsNonNull
            @Override
            public void onFailure(Call<ApiResponse<List<Alert>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());

                // Only the exception's own message is used here, not the message of its cause.
                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }
}
