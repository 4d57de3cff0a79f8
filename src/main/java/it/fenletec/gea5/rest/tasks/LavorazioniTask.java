/*
 * Downloads the Lavorazione records and merges them into the local database. doWork sets Started,
 * enqueues getLavorazioni and returns without waiting. The response callback writes the list
 * through CommonsDAO.createOrUpdate with no prior clearTable and reports success with the server's
 * message. The failure callback sets a failed status with the throwable's message. Its structure
 * matches EntiTask apart from the entity type and the service method.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Lavorazione;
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

public class LavorazioniTask extends BaseTask {

    /**
     * Logger for the class. In the constructor, the same-named String parameter hides it and is
     * what reaches BaseTask.
     */
    Logger log = LoggerFactory.getLogger(LavorazioniTask.class);

    /**
     * Debug timestamp pattern: date as day/month/year, then time to the millisecond, in the
     * default locale.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public LavorazioniTask(Context context, String log, String displayName) {
        super(context, log, displayName, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SyncDownService sincDownService = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        // enqueue returns at once, so any status after Started is set inside these callbacks,
        // after doWork has ended.
        sincDownService.getLavorazioni().enqueue(new Callback<ApiResponse<List<Lavorazione>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Lavorazione>>> call, Response<ApiResponse<List<Lavorazione>>> response) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                // When checkResponse fails, no status is set here and only the END debug line is
                // written.
                if (checkResponse(response)) {
                    // Without a preceding clearTable, previously stored Lavorazione rows remain,
                    // and the received ones are created or updated over them using the true flag.
                    CommonsDAO.createOrUpdate(response.body().data, true);

                    //TODO: e i record che non sono più qui presenti  vanno cancellati
                    setStatus(new SuccessfulStatus(response.body().message));
                }

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Lavorazione>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());

                // The failure status uses only t.getMessage(), not the message of any wrapped
                // cause.
                setStatus(new FailedStatus(t.getMessage()));

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }

}
