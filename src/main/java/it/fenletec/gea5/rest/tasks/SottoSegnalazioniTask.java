/*
 * Downloads the SottoSegnalazione records from the server and stores them in the local database as
 * a download-type task. doWork marks the task started, builds a SyncDownService through RestClient
 * and queues the request, then returns before any data arrives. The Retrofit callback either
 * passes the payload to CommonsDAO.createOrUpdate and reports a SuccessfulStatus carrying the
 * server's message, or reports a FailedStatus carrying the throwable's message. Timestamps for
 * each stage go to the debug log.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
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

public class SottoSegnalazioniTask extends BaseTask {

    Logger log = LoggerFactory.getLogger(SottoSegnalazioniTask.class);
    /**
     * Used only for log timestamps; milliseconds make the gap between CALL START and CALL END show
     * how long the request took.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public SottoSegnalazioniTask(Context context, String uuid, String carnet) {
        super(context, uuid, carnet, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {

        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        // enqueue sends the request asynchronously and returns at once, so every later status
        // change comes from the callback below, not from doWork.
        Call<ApiResponse<List<SottoSegnalazione>>> request = service.getSottoSegnalazioni();
        request.enqueue(new Callback<ApiResponse<List<SottoSegnalazione>>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<List<SottoSegnalazione>>> call,
                                   Response<ApiResponse<List<SottoSegnalazione>>> response) {

                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                // When checkResponse refuses the response, this callback stores nothing and sets
                // no status of its own.
                if (checkResponse(response)) {

                    // The table is not cleared first, so local rows absent from this response are
                    // left in place.
                    CommonsDAO.createOrUpdate(response.body().data, true);

                    setStatus(new SuccessfulStatus(response.body().message));
                }

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<List<SottoSegnalazione>>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                // A transport or conversion failure ends the task with the throwable's message as
                // its error text; nothing is written locally.
                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }
}
