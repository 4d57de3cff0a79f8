/*
 * Rebuilds the local punti presa from the server in pages. doWork first asks for the total count;
 * on success it deletes every point not edited on the device, together with its PuntoErogazione
 * rows. It then creates one DownloadTask per page of LIMIT records and starts them through a
 * TasksHandler with this task as listener. Each child reports back through notifyTaskChanged,
 * which advances a PartialStatus and, once every page is done, replaces it with one
 * SuccessfulStatus or with a FailedStatus joining the children's error messages.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.TasksHandler;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.PartialStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class PuntiPresaTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * Page size: the number of records each DownloadTask requests and the step between offsets.
     */
    private static final int LIMIT = 100;

    Logger log = LoggerFactory.getLogger(PuntiPresaTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public PuntiPresaTask(Context context, String id, String initialMessage) {
        super(context, id, initialMessage, TaskType.DOWNLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        setStatus(new StartedStatus());
        SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);
        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        // The local delete runs only once this call has succeeded, so a failed call keeps the
        // unmodified points.
        service.getPuntiPresaCount().enqueue(new Callback<ApiResponse<Integer>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<Integer>> call, Response<ApiResponse<Integer>> response) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
                if(checkResponse(response)) {
                    // elimino i punti presa non modificati lato app
                    new Delete().from(PuntoErogazione.class).where("punto_presa_id IN (SELECT punto_presa_id FROM punti_presa WHERE modificato = ?)", false).execute();
                    new Delete().from(PuntoPresa.class).where("modificato = ?", false).execute();
                    // With a count of zero there is nothing to page, so the task finishes here and
                    // no TasksHandler is started.
                    if(response.body().data == 0){
                        setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
                        return;
                    }
                    List<BaseTask> tasks = new ArrayList<>();
                    // Offsets step by LIMIT up to the count: a count of 250 gives offsets 0, 100
                    // and 200, so three tasks, the last one covering the remaining 50.
                    for(int i = 0; i < response.body().data; i += LIMIT){
                        tasks.add(new DownloadTask(context, "punti-presa-download-"+i, i));
                    }
                    // Set before the handler starts, because notifyTaskChanged casts getStatus()
                    // to PartialStatus.
                    setStatus(new PartialStatus(tasks.size()));
                    // PuntiPresaTask.this is needed because plain this would be the anonymous
                    // Callback.
                    new TasksHandler(tasks, PuntiPresaTask.this).start();
                }
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<Integer>> call, Throwable t) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                // A failed count call happens before the deletes, so no local point is removed.
                setStatus(new FailedStatus(t.getMessage()));
                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status status) {
        // Precondition: valid only after doWork has set a PartialStatus. The same object is
        // updated in place with each child status.
        PartialStatus partialStatus = (PartialStatus) getStatus();
        partialStatus.next(status);
        // Completion is reached when the step counter equals the task count, e.g. 3 of 3 for a
        // count of 250.
        if(partialStatus.getCurrentStep() == partialStatus.getTotalSteps()){
            StringBuilder error = new StringBuilder();
            for(Status s : partialStatus.getChildrenStatus()){
                if(s instanceof FailedStatus){
                    error.append(((FailedStatus) s).getErrorMessage())
                        .append("\n");
                }
            }
            // Any failed child makes the whole task failed, and the message lists each failure on
            // its own line.
            setStatus((error.length()) == 0 ? new SuccessfulStatus("Operazione eseguita con successo!") : new FailedStatus(error.toString()));
        } else {
            // Not finished yet, so the same PartialStatus is set again to publish the updated
            // progress.
            setStatus(partialStatus);
        }
    }

    /**
     * Fetches one page of LIMIT punti presa starting at offset and stores them through
     * CommonsDAO.createOrUpdatePuntiPresa.
     */
    private class DownloadTask extends BaseTask{

        Logger log = LoggerFactory.getLogger(DownloadTask.class);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

        /**
         * Index of the first record of this page; always a multiple of LIMIT.
         */
        private int offset;

        private DownloadTask(Context context, String id, int offset) {
            // No initial message, since progress is carried by the outer task's PartialStatus.
            super(context, id, null, TaskType.DOWNLOAD);
            this.offset = offset;
        }

        @Override
        public void doWork() {
            log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            SyncDownService serviceLog = RestClient.getServiceLog(context, SyncDownService.class);
            log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            serviceLog.getPuntiPresa(LIMIT, offset).enqueue(new Callback<ApiResponse<List<PuntoPresa>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<PuntoPresa>>> call, Response<ApiResponse<List<PuntoPresa>>> response) {
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                    log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
                    if(checkResponse(response)) {
                        CommonsDAO.createOrUpdatePuntiPresa(response.body().data);
                        setStatus(new SuccessfulStatus(response.body().message));
                    }
                    log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<List<PuntoPresa>>> call, Throwable t) {
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                    log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                    // A failed page is reported as FailedStatus, whose message notifyTaskChanged
                    // collects into the final error text.
                    setStatus(new FailedStatus(t.getMessage()));
                    log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                }
            });
        }

    }

}
