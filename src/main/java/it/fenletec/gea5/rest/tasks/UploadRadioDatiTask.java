/*
 * Uploads the RadioDato readings still to be sent, in chunks of at most ten, each chunk posted by
 * its own UploadTask, and marks as sent those the server acknowledges. doWork reads the list from
 * ReadingsDAO and writes the count to the app log. It then sets a PartialStatus with one step per
 * chunk and starts a TasksHandler that reports back through notifyTaskChanged. When every step is
 * done, the parent becomes a SuccessfulStatus with the total count, or a FailedStatus listing each
 * failed chunk's message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.RadioDato;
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
 * Workflow per la sincronizzazione dei Radio Dati con il server.
 *
 * Il workflow è formato dai seguenti step:
 *
 * 1. Vengono raggruppati i radio dati da inviare.
 * 2. Si effettua tante richieste quanto è necessario per coprire tutti i radio dati da inviare
 * 3. Si aspetta il completamento di tutte le chiamate.
 * 4. I radio dati inviati con successo vengono marcati come inviati.
 */
public class UploadRadioDatiTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * Maximum number of readings per request; 25 pending readings give chunks of 10, 10 and 5.
     */
    private static final int LIMIT = 10;

    Logger log = LoggerFactory.getLogger(UploadRadioDatiTask.class);
    /**
     * Used only to timestamp the debug log lines, with millisecond precision.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    /**
     * Number of readings read in doWork, shown in the final success message whatever the server
     * acknowledged.
     */
    int total = 0;

    public UploadRadioDatiTask(Context context, String tag, String displayName) {
        super(context, tag, displayName, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        setStatus(new StartedStatus());
        List<BaseTask> uploadTasks = new ArrayList<>();
        List<RadioDato> radioDati = ReadingsDAO.getRadioDatiToUpload();

        total = radioDati.size();
        // Records the pending count through UtilityHelper.GeaLog as well; this also happens when
        // the count is 0, before the early success.
        UtilityHelper.GeaLog(context, "RADIODATI", "numero di radiodati da uplodare= " + total);
        // Chunk boundaries advance by LIMIT, and Math.min trims the last one, so 25 readings give
        // subList(0,10), subList(10,20) and subList(20,25), tagged radiodati-upload-0, -10 and
        // -20.
        for (int i = 0; i < radioDati.size(); i += LIMIT) {
            uploadTasks.add(new UploadTask(
                context,
                "radiodati-upload-" + i,
                radioDati.subList(i, Math.min(i + LIMIT, radioDati.size()))
            ));
        }

        // No readings means no handler: the task succeeds here directly.
        if (uploadTasks.isEmpty()) {
            setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
        } else {
            // Must be set before start(), since notifyTaskChanged casts the current status to
            // PartialStatus and advances it on each child update.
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
            // Runs once the step count reaches the total. It joins the message of each failed
            // chunk with a newline, and one failure is enough to make the whole result a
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
                String successMessage = total == 0 ? "Nessun elemento da sincronizzare." : String.format("%d radio dati sincronizzati con successo.", total);
                newResultStatus = new SuccessfulStatus(successMessage);
            } else {
                // Altrimenti è fallito e ritorno gli errori.
                String resultErrorMessage = errorMessage.toString();
                newResultStatus = new FailedStatus(resultErrorMessage);
            }

            setStatus(newResultStatus);
        } else {
            // Earlier steps only republish the advanced PartialStatus.
            setStatus(partialStatus);
        }
    }

    /**
     * Posts one chunk of readings asynchronously and flags as sent, in the local database, those
     * the server acknowledges.
     */
    private static class UploadTask extends BaseTask {

        Logger log = LoggerFactory.getLogger(UploadTask.class);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

        private List<RadioDato> radioDati;

        private UploadTask(Context context, String tag, List<RadioDato> radioDati) {
            super(context, tag, null, TaskType.UPLOAD);
            this.radioDati = radioDati;
        }

        @Override
        public void doWork() {
            log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);

            log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            // enqueue does not block, so this chunk's status is set later, from the callback.
            service.uploadRadioDati(radioDati).enqueue(new Callback<ApiResponse<List<String>>>() {
                @EverythingIsNonNull
                @Override
                public void onResponse(Call<ApiResponse<List<String>>> call, Response<ApiResponse<List<String>>> response) {
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                    log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                    // Readings are updated and success is set only when checkResponse accepts the
                    // response; the data list holds the uuids the server returned.
                    if (checkResponse(response)) {
                        for (RadioDato rd : radioDati) {
                            if (response.body().data.contains(rd.uuid)) {
                                // Here the sent flag is an integer set to 1, unlike the boolean
                                // used for Attivita; each acknowledged reading is saved at once.
                                rd.inviato = 1;
                                rd.save();
                            }
                        }

                        // The server's message becomes this chunk's success text.
                        setStatus(new SuccessfulStatus(response.body().message));
                    }

                    log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                }

                @EverythingIsNonNull
                @Override
                public void onFailure(Call<ApiResponse<List<String>>> call, Throwable t) {
                    // Here the call end is logged before the error, the reverse of the other
                    // upload tasks.
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                    log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                    // The throwable's message is what the parent later joins into its combined
                    // failure text.
                    setStatus(new FailedStatus(t.getMessage()));
                    log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                }
            });
        }
    }
}
