/*
 * Uploads the locally stored Attivita that still need sending, in chunks of at most LIMIT items,
 * with each chunk sent by its own UploadTask request. doWork reads the pending list from
 * AttivitaDAO, builds the chunk tasks, sets a PartialStatus with one step per chunk and hands the
 * tasks to a TasksHandler with this task as listener. notifyTaskChanged feeds each chunk's status
 * into that PartialStatus. Once the current step equals the total, the parent ends as a
 * SuccessfulStatus if no chunk failed, or as a FailedStatus carrying every failure message. Each
 * chunk marks as sent only the items whose uuid the server returns.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.entities.Attivita;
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
 * Workflow per la sincronizzazione delle Attivita con il server.
 * Le attività vengono inviate in più richieste distinte.
 *
 */
public class UploadAttivitaTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * Maximum number of items per chunk request; a pending list of 23 yields chunks of 10, 10 and
     * 3.
     */
    private static final int LIMIT = 10;

    Logger log = LoggerFactory.getLogger(UploadAttivitaTask.class);
    /**
     * Used only to timestamp the debug log lines, with millisecond precision.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    /**
     * Number of pending items read in doWork, reported in the final success message; it counts
     * every item read, not only those the server acknowledged.
     */
    int total = 0;

    public UploadAttivitaTask(Context context, String tag, String displayName) {
        super(context, tag, displayName, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        List<BaseTask> uploadTasks = new ArrayList<>();
        List<Attivita> attivita = AttivitaDAO.getToSend();

        total = attivita.size();

        // i steps by LIMIT, so with 23 items it takes 0, 10 and 20, and Math.min bounds the last
        // chunk to subList(20, 23). Each chunk is a subList view of the DAO list, so that list
        // must not be structurally changed while the chunks are in use. The tag embeds the start
        // index, which keeps tags distinct, for example attivita-upload-10.
        for (int i = 0; i < attivita.size(); i += LIMIT) {
            uploadTasks.add(new UploadTask(
                context,
                "attivita-upload-" + i,
                attivita.subList(i, Math.min(i + LIMIT, attivita.size()))
            ));
        }

        // With nothing to send no handler is created, so the task completes right here.
        if (uploadTasks.isEmpty()) {
            setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
        } else {
            // The PartialStatus must be set before the handler starts, because notifyTaskChanged
            // casts the current status to PartialStatus on every child update.
            setStatus(new PartialStatus(uploadTasks.size()));
            TasksHandler handler = new TasksHandler(uploadTasks, this);
            handler.start();
        }
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status status) {
        // Relies on doWork having left a PartialStatus as the current status; any other status
        // type would throw ClassCastException.
        PartialStatus partialStatus = (PartialStatus) getStatus();
        partialStatus.next(status);

        // Se sono finiti tutti gli step...
        if (partialStatus.getCurrentStep() == partialStatus.getTotalSteps()) {
            // Reached only once the last chunk has reported. Every failed chunk's message is
            // appended on its own line, so the failures "timeout" and "refused" give
            // "timeout\nrefused\n". A single failed chunk makes the whole upload a FailedStatus,
            // even when the other chunks succeeded.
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
                String successMessage = total == 0 ? "Nessun elemento da sincronizzare." : String.format("%d attività sincronizzate con successo.", total);
                newResultStatus = new SuccessfulStatus(successMessage);
            } else {
                // Altrimenti è fallito e ritorno gli errori.
                String resultErrorMessage = errorMessage.toString();
                newResultStatus = new FailedStatus(resultErrorMessage);
            }

            setStatus(newResultStatus);
        } else {
            // Before the last chunk, the updated PartialStatus is set again so that the step
            // advance also goes through setStatus.
            setStatus(partialStatus);
        }
    }

    /**
     * Sends one chunk of Attivita in a single asynchronous request; its outcome reaches the parent
     * only through the status it sets in the Retrofit callback.
     */
    private static class UploadTask extends BaseTask {

        Logger log = LoggerFactory.getLogger(UploadTask.class);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

        private List<Attivita> attivita;

        private UploadTask(Context context, String tag, List<Attivita> attivita) {
            // Chunk tasks carry no display name, unlike the parent task.
            super(context, tag, null, TaskType.UPLOAD);
            this.attivita = attivita;
        }

        @Override
        public void doWork() {
            log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);

            log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            // enqueue returns at once, so doWork finishes before the request does; this chunk's
            // status is set later, in onResponse or onFailure.
            service.uploadAttivita(attivita).enqueue(new Callback<ApiResponse<List<String>>>() {
                @EverythingIsNonNull
                @Override
                public void onResponse(Call<ApiResponse<List<String>>> call, Response<ApiResponse<List<String>>> response) {
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                    log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                    // Items are updated and a success status is set only when checkResponse
                    // accepts the response; the body's data is the list of uuids the server
                    // reports back.
                    if (checkResponse(response)) {
                        for (Attivita att : attivita) {
                            // An item is flagged as sent and saved only if its uuid is in the
                            // returned list; the others keep their current flag.
                            if (response.body().data.contains(att.uuid)) {
                                att.inviato = true;
                                att.save();
                            }
                        }

                        setStatus(new SuccessfulStatus(response.body().message));
                    }

                    log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                }

                @EverythingIsNonNull
                @Override
                public void onFailure(Call<ApiResponse<List<String>>> call, Throwable t) {
                    log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                    // The network error message becomes the chunk's failure text, which the parent
                    // joins with the messages of the other failed chunks.
                    setStatus(new FailedStatus(t.getMessage()));
                    log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                }
            });
        }
    }
}
