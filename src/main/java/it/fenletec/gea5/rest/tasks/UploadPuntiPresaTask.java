/*
 * Uploads the pending PuntoPresa records in chunks of at most five, one UploadTask request per
 * chunk. Each record the server confirms is deleted locally together with its PuntoErogazione
 * rows. doWork reads the list from PreseDAO.getPreseToUpload, sets a PartialStatus with one step
 * per chunk, and starts a TasksHandler with this task as listener. notifyTaskChanged feeds each
 * chunk's status into that PartialStatus. Once the current step equals the total steps, it ends
 * with a count-based success message or with a FailedStatus that joins every chunk error.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.TasksHandler;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.CompletedStatus;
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

/**
 * Workflow per la sincronizzazione dei Punti di presa con il server.
 *
 * Il workflow è formato dai seguenti step:
 *
 * 1. Vengono raggruppati i punti di presa da inviare.
 * 2. Si effettua tante richieste quanto è necessario per coprire tutti i punti di presa da inviare.
 * 3. Si aspetta il completamento di tutte le chiamate.
 * 4. I punti di presa inviati con successo vengono eliminati insieme ai relativi punti di erogazione.
 */
public class UploadPuntiPresaTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * With 12 pending records the chunks start at 0, 5 and 10, holding 5, 5 and 2 records.
     */
    private static final int LIMIT = 5; // max numero di punti presa da inviare in un solo task

    /**
     * Count of records read in doWork, used in the final success message regardless of how many
     * the server confirmed.
     */
    private int total = 0;

    Logger log = LoggerFactory.getLogger(UploadPuntiPresaTask.class);
    /**
     * Used only to timestamp the debug log lines, with millisecond precision.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public UploadPuntiPresaTask(Context context, String tag, String displayName) {
        super(context, tag, displayName, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        setStatus(new StartedStatus());
        List<BaseTask> uploadTasks = new ArrayList<>();
        List<PuntoPresa> puntiPresa = PreseDAO.getPreseToUpload(context);
        total = puntiPresa.size();
        // Each chunk is a subList view of puntiPresa, bounded by Math.min so the last chunk may be
        // shorter. Its tag carries the start index, for example punti-presa-upload-10.
        for (int i = 0; i < puntiPresa.size(); i += LIMIT) {
            uploadTasks.add(new UploadTask(
                context,
                "punti-presa-upload-" + i,
                puntiPresa.subList(i, Math.min(i + LIMIT, puntiPresa.size()))
            ));
        }

        // An empty list ends the task immediately with success, and no handler is created.
        if (uploadTasks.isEmpty()) {
            setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
        } else {
            // One step per chunk. This must come before handler.start(), because notifyTaskChanged
            // casts the current status to PartialStatus.
            setStatus(new PartialStatus(uploadTasks.size()));
            TasksHandler handler = new TasksHandler(uploadTasks, this);
            handler.start();
        }
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status status) {
        // Throws ClassCastException if the current status is not the PartialStatus set in doWork.
        PartialStatus partialStatus = (PartialStatus) getStatus();
        partialStatus.next(status);

        // Se sono finiti tutti gli step...
        if (partialStatus.getCurrentStep() == partialStatus.getTotalSteps()) {
            // Reached only after the last chunk reports. Each failed chunk's message is collected
            // on its own line, and any single failure turns the overall result into a
            // FailedStatus.
            StringBuilder errorMessage = new StringBuilder();
            CompletedStatus newResultStatus;

            for (Status subTaskStatus : partialStatus.getChildrenStatus()) {
                if (subTaskStatus instanceof FailedStatus) {
                    errorMessage.append(((FailedStatus) subTaskStatus).getErrorMessage());
                    errorMessage.append("\n");
                }
            }

            if (errorMessage.length() == 0) {
                // Se non ci sono messaggi di errore è successo e ritorno quello che è accaduto.
                String successMessage = total == 0 ? "Nessun elemento da sincronizzare." : String.format("%d punti presa sincronizzati con successo.", total);
                newResultStatus = new SuccessfulStatus(successMessage);
            } else {
                // Altrimenti è fallito e ritorno gli errori.
                String resultErrorMessage = errorMessage.toString();
                newResultStatus = new FailedStatus(resultErrorMessage);
            }

            setStatus(newResultStatus);
        } else {
            // Before the last chunk, the updated PartialStatus is set again so that the progress
            // goes through setStatus.
            setStatus(partialStatus);
        }
    }

    /**
     * Uploads one chunk in one asynchronous call, then removes from the local database the records
     * the server confirms.
     */
    private static class UploadTask extends BaseTask {

        Logger log = LoggerFactory.getLogger(UploadTask.class);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

        private List<PuntoPresa> puntiPresa;

        private UploadTask(Context context, String tag, List<PuntoPresa> puntiPresa) {
            super(context, tag, null, TaskType.UPLOAD);
            this.puntiPresa = puntiPresa;
        }

        @Override
        public void doWork() {
            log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);

            log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            // The request runs asynchronously; this chunk's status is set only from the callback.
            service.uploadPuntiPresa(puntiPresa).enqueue(new Callback<ApiResponse<List<String>>>() {
                @EverythingIsNonNull
                @Override
                public void onResponse(Call<ApiResponse<List<String>>> call, Response<ApiResponse<List<String>>> response) {
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                    log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                    if (checkResponse(response)) {
                        for (PuntoPresa pp : puntiPresa) {
                            // Confirmation is matched on punto_presa_id rather than a uuid,
                            // against the id list in the response data. Records not listed stay in
                            // the local database untouched.
                            if (response.body().data.contains(pp.punto_presa_id)) {

                                // The PuntoErogazione rows sharing this punto_presa_id are deleted
                                // before the record itself, so none are left pointing at a removed
                                // punto presa.
                                new Delete().from(PuntoErogazione.class)
                                        .where("punto_presa_id = ?", pp.punto_presa_id)
                                        .execute();

                                pp.delete();
                            }
                        }

                        // The server's message becomes this chunk's success text; the parent
                        // replaces it with its own count-based message at the end.
                        setStatus(new SuccessfulStatus(response.body().message));
                    }

                    log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                }

                @EverythingIsNonNull
                @Override
                public void onFailure(Call<ApiResponse<List<String>>> call, Throwable t) {
                    log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                    // The throwable's message becomes this chunk's failure text, which the parent
                    // joins with the other failures.
                    setStatus(new FailedStatus(t.getMessage()));
                    log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                }
            });
        }
    }
}
