/*
 * Uploads the reader's stored position records that are not yet flagged as sent, and flags them
 * after the server accepts. The unsent rows are read once in doWork and kept in a list that the
 * success callback captures, so it marks exactly the uploaded rows by id. Rows already flagged by
 * an earlier run are deleted there, inside a loop over the returned data, before the new flagging.
 * A failed call changes nothing locally and sets FailedStatus.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import it.fenletec.gea5.db.entities.PosizioneLetturista;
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

public class PosizioneLetturistaTask extends BaseTask {

    Logger log = LoggerFactory.getLogger(PosizioneLetturistaTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public PosizioneLetturistaTask(Context context, String id, String initialMessage) {
        super(context, id, initialMessage, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        setStatus(new StartedStatus());

        // "inviato != 1" matches any flag value other than 1; in SQL a NULL flag does not satisfy
        // != either, so such rows are not picked up. An empty result is still sent.
        List<PosizioneLetturista> posizioniLetturista = new Select().from(PosizioneLetturista.class)
                .where("inviato != 1")
                .execute();

        SyncDownService serviceLog = RestClient.getServiceLog(context, SyncDownService.class);
        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        // The same list object is captured by the callback below and reused for the marking step.
        serviceLog.uploadPosizioneLetturista(posizioniLetturista).enqueue(new Callback<ApiResponse<List<PosizioneLetturista>>>() {

            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<PosizioneLetturista>>> call, Response<ApiResponse<List<PosizioneLetturista>>> response) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
                if(checkResponse(response)) {
                    for(PosizioneLetturista pl : response.body().data){
                        // Runs once per item of the returned data, so an empty data list skips it
                        // and old sent rows stay. It has to come before the update loop; run
                        // afterwards, it would also remove the rows just uploaded.
                        new Delete().from(PosizioneLetturista.class)
                                .where("inviato = 1")
                                .execute();
                    }
                    // This marks as sent only the rows that were part of the upload; rows inserted
                    // while the call was in flight stay unsent.
                    String idName = Cache.getTableInfo(PosizioneLetturista.class).getIdName();
                    // Each row is updated through the id column name taken from the ActiveAndroid
                    // table info rather than a hard-coded column.
                    for(PosizioneLetturista inviata : posizioniLetturista){
                        new Update(PosizioneLetturista.class).set("inviato = 1")
                                .where(idName + " = ?", inviata.getId())
                                .execute();
                    }
                    setStatus(new SuccessfulStatus(response.body().message));
                }
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<PosizioneLetturista>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                // No rows are flagged, so the same records are selected again on the next run.
                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }

}
