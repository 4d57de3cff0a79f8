/*
 * Downloads the full list of activity operations and replaces the local copy with it. The table is
 * cleared and refilled only inside the successful response branch, so a network failure leaves the
 * previous operations in place. Status goes from StartedStatus to SuccessfulStatus with the server
 * message, or to FailedStatus with the exception message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityOperation;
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

public class OperazioniTask extends BaseTask{

    Logger log = LoggerFactory.getLogger(OperazioniTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public OperazioniTask(Context context, String id, String initialMessage) {
        // DOWNLOAD because the data flows from server to device.
        super(context, id, initialMessage, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        setStatus(new StartedStatus());
        SyncDownService serviceLog = RestClient.getServiceLog(context, SyncDownService.class);
        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        // Asynchronous: doWork returns before either callback runs.
        serviceLog.getOperations().enqueue(new Callback<ApiResponse<List<ActivityOperation>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<ActivityOperation>>> call, Response<ApiResponse<List<ActivityOperation>>> response) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
                if(checkResponse(response)) {
                    // Clearing first means operations the server no longer sends are removed
                    // rather than left behind alongside the new ones.
                    CommonsDAO.clearTable(ActivityOperation.class);
                    CommonsDAO.createOrUpdate(response.body().data,true);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<ActivityOperation>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                // The failure branch leaves the table untouched, so the previously downloaded
                // operations remain usable.
                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }

}
