/*
 * Downloads the census configurations from the sync service and upserts them one by one into the
 * local ConfigurazioneCensimentoPrese table. doWork sets the started status and enqueues the call.
 * The callback then matches each incoming record to a stored one by configurazione_id. Stored
 * records absent from the response are kept, because nothing is cleared. The final status is
 * either successful with the server message or failed with the throwable's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Select;

import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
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

public class ConfigurazioniCensimentoPreseTask extends BaseTask {

    Logger log = LoggerFactory.getLogger(ConfigurazioniCensimentoPreseTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public ConfigurazioniCensimentoPreseTask(Context context, String anagrafica, String word) {
        super(context, anagrafica, word, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SyncDownService syncService = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        retrofit2.Call<ApiResponse<List<ConfigurazioneCensimentoPrese>>> call = syncService.getConfigurazioniCensimentoPrese();
        // Asynchronous: doWork returns before the response arrives, and the status changes only
        // inside the callbacks.
        call.enqueue(new retrofit2.Callback<ApiResponse<List<ConfigurazioneCensimentoPrese>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(retrofit2.Call<ApiResponse<List<ConfigurazioneCensimentoPrese>>> call, Response<ApiResponse<List<ConfigurazioneCensimentoPrese>>> response) {

                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
                if (checkResponse(response)) {
                    // Each record costs one select and one save inside this callback; an exception
                    // while saving leaves the loop early and skips the success status below.
                    for (ConfigurazioneCensimentoPrese configurazioneCensimento : response.body().data) {
                        // Search for existing records
                        ConfigurazioneCensimentoPrese configurazioneCensimentoPrese = new Select().from(ConfigurazioneCensimentoPrese.class).where("configurazione_id = ?", configurazioneCensimento.configurazione_id).executeSingle();
                        // Copying the stored row's id into the ActiveAndroid mId field makes save
                        // update that row instead of inserting a new one. Example: if
                        // configurazione_id 7 is already stored with id 3, the incoming record
                        // takes id 3 and overwrites it; a new configurazione_id 8 finds nothing,
                        // keeps a null id and is inserted. Two incoming records with the same
                        // configurazione_id end up as one row holding the later one.
                        if(configurazioneCensimentoPrese != null) JavaHelper.set(configurazioneCensimento, "mId", configurazioneCensimentoPrese.getId());
                        configurazioneCensimento.save();
                    }
                    setStatus(new SuccessfulStatus(response.body().message));
                }
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(retrofit2.Call<ApiResponse<List<ConfigurazioneCensimentoPrese>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());

                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }
}
