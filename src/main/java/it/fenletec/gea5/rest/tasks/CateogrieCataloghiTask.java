/*
 * Downloads catalogue categories from the sync service and writes them into the local
 * CategorieCatalogo table. doWork sets the started status, enqueues the request and returns. The
 * result arrives in the Retrofit callback: on success it stores the body's data and sets a
 * successful status, and on failure it sets a failed status carrying the throwable's message.
 * Unlike the catalogue and meter downloads, no table is cleared first, so this task does not
 * delete rows that are missing from the response.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.CategorieCatalogo;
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

public class CateogrieCataloghiTask extends BaseTask {

    Logger log = LoggerFactory.getLogger(CateogrieCataloghiTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public CateogrieCataloghiTask(Context context, String anagrafica, String word) {
        super(context, anagrafica, word, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SyncDownService syncService = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        retrofit2.Call<ApiResponse<List<CategorieCatalogo>>> call = syncService.getCategorieCataloghi();
        // The call is asynchronous: doWork returns at once, and the status stays started until a
        // callback fires.
        call.enqueue(new retrofit2.Callback<ApiResponse<List<CategorieCatalogo>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(retrofit2.Call<ApiResponse<List<CategorieCatalogo>>> call, Response<ApiResponse<List<CategorieCatalogo>>> response) {

                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
                // A response refused by checkResponse leaves the table unchanged and gets no
                // status here.
                if (checkResponse(response)) {

                    // Traces, on both sides of the database write, whether this callback is
                    // running on the main thread.
                    logIfMainThread("CateogrieCataloghiTask");
                    // Rows go straight to createOrUpdate without the table being emptied first.
                    CommonsDAO.createOrUpdate(response.body().data, true);

                    logIfMainThread("CateogrieCataloghiTask");
                    setStatus(new SuccessfulStatus(response.body().message));
                }
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(retrofit2.Call<ApiResponse<List<CategorieCatalogo>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());

                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }
}
