/*
 * Downloads the meter list from the sync service and replaces the local Contatore table with it.
 * doWork sets the started status, gets the service through RestClient and enqueues the request,
 * returning before the reply. On an accepted reply the callback empties the table, stores the
 * response data and sets a successful status with the server message. A network or conversion
 * failure instead sets a failed status with the throwable's message and leaves the table
 * untouched.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Contatore;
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

import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class ContatoriTask extends BaseTask {

    Logger log = LoggerFactory.getLogger(ContatoriTask.class);
    /**
     * Timestamp pattern for the debug trace, with milliseconds so the START, CALL START, CALL END
     * and END lines can be timed against each other.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public ContatoriTask(Context context, String anagrafica, String word) {
        super(context, anagrafica, word, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SyncDownService syncService = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        retrofit2.Call<ApiResponse<List<Contatore>>> call = syncService.getContatori();
        call.enqueue(new retrofit2.Callback<ApiResponse<List<Contatore>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(retrofit2.Call<ApiResponse<List<Contatore>>> call, Response<ApiResponse<List<Contatore>>> response) {

                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
                // If checkResponse rejects the reply, the table keeps its old rows and this
                // callback sets no status.
                if (checkResponse(response)) {
                    // Clear table
                    CommonsDAO.clearTable(Contatore.class);
                    // Because the table was just cleared, it ends up with only the meters in this
                    // response; an empty list leaves no meters stored.
                    CommonsDAO.createOrUpdate(response.body().data, true);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(retrofit2.Call<ApiResponse<List<Contatore>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());

                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }
}
