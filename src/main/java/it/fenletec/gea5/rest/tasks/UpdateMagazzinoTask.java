package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Magazzino;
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

public class UpdateMagazzinoTask extends BaseTask {

    Logger log = LoggerFactory.getLogger(UpdateMagazzinoTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public UpdateMagazzinoTask(Context context, String uuid, String carnet) {
        super(context, uuid, carnet, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {

        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);

        // The query runs synchronously before the request is queued. Rows with a null or empty
        // stato are excluded, because an SQL comparison with NULL is never true.
        List<Magazzino> magazzinoToSend = new Select().from(Magazzino.class).
                                            where("stato != ''").
                                            execute();

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        // The whole selection travels in a single request body, whatever its size.
        Call<ApiResponse<List<Integer>>> request = service.uploadMagazzino(magazzinoToSend);
        request.enqueue(new Callback<ApiResponse<List<Integer>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<Integer>>> call, Response<ApiResponse<List<Integer>>> response) {

                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                if (checkResponse(response)) {

                    // Cancellare dai dati in locale i record di magazzino restituiti dal server
                    StringBuilder ids = new StringBuilder("magazzino_id IN (");
                    // The WHERE clause is assembled by hand. For returned ids [4, 11, 27] it
                    // becomes "magazzino_id IN (4,11,27)". The size - 1 test puts commas only
                    // between items, never after the last.
                    for (int i = 0; i < response.body().data.size(); i++) {
                        ids.append(response.body().data.get(i));
                        if (i < response.body().data.size() - 1)
                            ids.append(",");
                    }
                    ids.append(")");

                    // Only acknowledged ids are removed. A record that was sent but not returned
                    // stays, and is selected again on the next run if its stato is still
                    // non-empty.
                    new Delete().from(Magazzino.class).where(ids.toString()).execute();

                    // The delete runs before success is reported, so the status reflects the
                    // already updated local table.
                    setStatus(new SuccessfulStatus(response.body().message));
                }

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<Integer>>> call, Throwable t) {
                // Unlike the other tasks, the error is logged before the CALL END line; the
                // resulting status is the same.
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }
}
