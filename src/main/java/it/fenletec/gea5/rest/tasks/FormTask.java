/*
 * Downloads the Form definitions and replaces the local table with them. doWork sets Started,
 * enqueues getForm on the service from RestClient and returns immediately. The callback reports
 * the outcome. An accepted response clears the table, saves every received Form one at a time and
 * succeeds with the server's message. A transport failure sets a failed status with the
 * throwable's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Form;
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

public class FormTask extends BaseTask {

    /**
     * Logger field, shadowed inside the constructor by the String parameter that BaseTask
     * receives.
     */
    Logger log = LoggerFactory.getLogger(FormTask.class);

    /**
     * Timestamp format for the debug lines: day/month/year plus 24-hour time with milliseconds, in
     * the default locale.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public FormTask(Context context, String log, String displayName) {
        super(context, log, displayName, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SyncDownService sincDownService = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        // Asynchronous: doWork has already returned by the time either callback runs, so the
        // Started status lasts until then.
        sincDownService.getForm().enqueue(new Callback<ApiResponse<List<Form>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Form>>> call, Response<ApiResponse<List<Form>>> response) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                // When checkResponse rejects the response, the table is left untouched and this
                // callback sets no status itself.
                if (checkResponse(response)) {
                    // Clearing first makes the saved forms the only ones stored. With an empty
                    // list from the server, the table ends up empty and the task still succeeds.
                    CommonsDAO.clearTable(Form.class);
                    // Each Form is saved individually through its own save method, not through a
                    // CommonsDAO batch call.
                    for (Form form: response.body().data)
                        form.save();

                    setStatus(new SuccessfulStatus(response.body().message));
                }

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Form>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());

                // Only the top-level throwable message is reported.
                setStatus(new FailedStatus(t.getMessage()));

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }

}
