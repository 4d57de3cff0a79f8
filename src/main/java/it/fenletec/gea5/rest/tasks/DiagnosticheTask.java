/*
 * Downloads the full list of Diagnostica records and replaces the local copy with it. doWork marks
 * the task started, builds a SyncDownService through RestClient and enqueues the request, then
 * returns at once. The outcome arrives later in the Retrofit callback. When checkResponse accepts
 * the response, the table is cleared and refilled, and the task becomes successful with the
 * server's message. On a transport failure, the task becomes failed with the throwable's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Diagnostica;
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

public class DiagnosticheTask extends BaseTask {

    /**
     * Per-instance logger. Inside the constructor, the String parameter also named log shadows it,
     * and that string is what is handed to BaseTask.
     */
    Logger log = LoggerFactory.getLogger(DiagnosticheTask.class);

    /**
     * Timestamp format used only in the debug lines: day/month/year and 24-hour time with
     * milliseconds, in the device's default locale.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public DiagnosticheTask(Context context, String log, String displayName) {
        super(context, log, displayName, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SyncDownService sincDownService = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        // enqueue does not block, so doWork finishes here with the status still Started. The
        // success or failure status below is set from the callbacks after doWork has returned.
        sincDownService.getDiagnostiche().enqueue(new Callback<ApiResponse<List<Diagnostica>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Diagnostica>>> call, Response<ApiResponse<List<Diagnostica>>> response) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                // When checkResponse rejects the response, this callback sets no status of its own
                // and only writes the END line.
                if (checkResponse(response)) {
                    // The table is cleared before the write, so records the server no longer
                    // returns do not survive locally. createOrUpdate then receives false as its
                    // second argument, where EntiTask and LavorazioniTask pass true.
                    CommonsDAO.clearTable(Diagnostica.class);
                    CommonsDAO.createOrUpdate(response.body().data, false);

                    setStatus(new SuccessfulStatus(response.body().message));
                }

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Diagnostica>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());

                // Only the throwable's top-level message is kept, whereas FcmTokenTask reports the
                // cause's message when there is one.
                setStatus(new FailedStatus(t.getMessage()));

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }

}
