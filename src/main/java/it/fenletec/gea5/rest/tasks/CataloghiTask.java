/*
 * Downloads the catalogue list from the sync service and replaces the local Catalogo table with
 * it. doWork sets the started status, gets the service through RestClient and enqueues the call,
 * so it returns before any data arrives. The outcome is reported later from the Retrofit callback
 * through setStatus. On an accepted response the table is emptied and then filled from the
 * response body. On a network or conversion failure the task is marked failed with the throwable's
 * message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Catalogo;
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

public class CataloghiTask extends BaseTask {

    Logger log = LoggerFactory.getLogger(CataloghiTask.class);
    /**
     * Formats timestamps for the debug trace as day/month/year with millisecond time, so the gap
     * between CALL START and CALL END shows the round-trip time.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public CataloghiTask(Context context, String anagrafica, String word) {
        super(context, anagrafica, word, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SyncDownService syncService = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        retrofit2.Call<ApiResponse<List<Catalogo>>> call = syncService.getCataloghi();
        // enqueue runs the request asynchronously, so doWork ends here; the final status is set
        // only in one of the two callbacks below.
        call.enqueue(new retrofit2.Callback<ApiResponse<List<Catalogo>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(retrofit2.Call<ApiResponse<List<Catalogo>>> call, Response<ApiResponse<List<Catalogo>>> response) {

                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
                // When checkResponse rejects the response, nothing is written and this callback
                // sets no status itself.
                if (checkResponse(response)) {

                    // Clear Table
                    CommonsDAO.clearTable(Catalogo.class);
                    // Because the table was cleared just before this write, it ends up holding
                    // exactly the rows of this response; an empty data list leaves it empty.
                    CommonsDAO.createOrUpdate(response.body().data, true);
                    setStatus(new SuccessfulStatus(response.body().message));
                }
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(retrofit2.Call<ApiResponse<List<Catalogo>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());

                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }
}
