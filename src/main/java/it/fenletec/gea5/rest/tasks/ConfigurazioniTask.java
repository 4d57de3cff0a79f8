/*
 * Downloads the reading configurations from the sync service, replaces the locally stored set and
 * then reinitialises the reading configuration helper. doWork sets the started status and enqueues
 * the call. The Retrofit callback does the database work and then sets a successful status with
 * the server message; on failure it sets a failed status with the throwable's message instead. The
 * three steps in the callback run in a fixed order: drop, write, reinitialise.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.common.reading.ReadingConfigHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Configurazione;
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

public class ConfigurazioniTask extends BaseTask {

    Logger log = LoggerFactory.getLogger(ContatoriTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public ConfigurazioniTask(Context context, String anagrafica, String word) {
        super(context, anagrafica, word, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SyncDownService syncService = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        retrofit2.Call<ApiResponse<List<Configurazione>>> call = syncService.getConfigurazioni();
        // doWork returns right after enqueue; the outcome is known only once a callback runs.
        call.enqueue(new retrofit2.Callback<ApiResponse<List<Configurazione>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(retrofit2.Call<ApiResponse<List<Configurazione>>> call, Response<ApiResponse<List<Configurazione>>> response) {

                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
                // A response rejected by checkResponse leaves the stored configurations and the
                // helper as they were, and no status is set here.
                if (checkResponse(response)) {
                    // Drop table
                    CommonsDAO.dropConfigurazioni();
                    // The new rows are written before the helper is reinitialised, so the
                    // reinitialisation runs after this download is stored.
                    CommonsDAO.createOrUpdate(response.body().data, true);
                    // Reinitialize reading configurations.
                    ReadingConfigHelper.initialize();
                    setStatus(new SuccessfulStatus(response.body().message));
                }
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(retrofit2.Call<ApiResponse<List<Configurazione>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());

                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }
}
