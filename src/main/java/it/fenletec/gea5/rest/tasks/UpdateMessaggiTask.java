package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;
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

public class UpdateMessaggiTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * Number of messages found by doWork; it is used only to word the final success message.
     */
    int total = 0;
    Logger log = LoggerFactory.getLogger(UpdateMessaggiTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public UpdateMessaggiTask(Context context, String uuid, String carnet) {
        super(context, uuid, carnet, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {

        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        List<BaseTask> tasks = new ArrayList<>();
        List<Messaggio> messaggiToSend = CommonsDAO.getMessaggiToSend();
        total = messaggiToSend.size();
        for (Messaggio messaggio : messaggiToSend) {
            // Each child gets an identifier of the form "messaggio-" plus the message id, for
            // example "messaggio-15".
            tasks.add(new UploadTask(context, "messaggio-" + messaggio.id, messaggio));
        }

        // The total number of steps equals the number of child tasks. It is set even when that
        // number is zero, just before being replaced below.
        setStatus(new PartialStatus(tasks.size()));

        // With nothing to send, no handler is created, so notifyTaskChanged is never called and
        // the task ends here.
        if (tasks.isEmpty()) {
            setStatus(new SuccessfulStatus("Nessun elemento da sincronizzare."));
            return;
        }

        TasksHandler handler = new TasksHandler(tasks, this);
        handler.start();
    }

    @Override
    public void notifyTaskChanged(BaseTask task, Status status) {

        // This cast assumes the status is still the PartialStatus set in doWork. next records the
        // child status before the step comparison below.
        PartialStatus partialStatus = (PartialStatus) getStatus();
        partialStatus.next(status);

        // The final status is built only when the current step equals the total. Until then each
        // call just republishes the progress.
        if (partialStatus.getCurrentStep() == partialStatus.getTotalSteps()) {

            // Tutti messaggi sono stati processati
            StringBuilder errors = new StringBuilder();
            // Errors from failed children are concatenated, each followed by a newline. With 3
            // messages where one fails with "timeout", the result is FailedStatus("timeout\n"),
            // even though 2 of them succeeded.
            for (Status childrenStatus : partialStatus.getChildrenStatus()) {
                if (childrenStatus instanceof FailedStatus) {
                    errors.append(((FailedStatus) childrenStatus).getErrorMessage());
                    errors.append("\n");
                }
            }

            CompletedStatus status1;

            if (errors.length() == 0) {
                // With 3 messages all succeeding, the text reads "3 messaggi sincronizzati con
                // successo.".
                status1 = new SuccessfulStatus(total == 0 ?
                        "Nessun elemento da sincronizzare." :
                        String.format("%d messaggi sincronizzati con successo.", total));
            }
            else {
                status1 = new FailedStatus(errors.toString());
            }
            setStatus(status1);
        }
        else {
            // Setting the same updated object again publishes the advanced step count after each
            // child finishes.
            setStatus(partialStatus);
        }
    }


    /**
     * Sends one Messaggio to updateMessaggio, using its id and the object itself. The Messaggio
     * returned in the body is not written back locally; only the server message is kept in the
     * status.
     */
    private class UploadTask extends BaseTask {

        Logger log = LoggerFactory.getLogger(UploadTask.class);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

        private Messaggio messaggio;

        private UploadTask(Context context, String uuid, Messaggio messaggio) {
            // Each child is built with a null carnet, while the uuid passed in identifies the
            // message.
            super(context, uuid, null, TaskType.UPLOAD);
            this.messaggio = messaggio;
        }

        @Override
        public void doWork() {

            log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

            setStatus(new StartedStatus());

            SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);

            log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

            Call<ApiResponse<Messaggio>> request = service.updateMessaggio(messaggio.id, messaggio);
            request.enqueue(new Callback<ApiResponse<Messaggio>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<Messaggio>> call, Response<ApiResponse<Messaggio>> response) {

                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

                    log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                    // A SuccessfulStatus is set here only for an accepted response. A refused one
                    // gets no status from this callback itself.
                    if (checkResponse(response)) {
                        setStatus(new SuccessfulStatus(response.body().message));
                    }

                    log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<Messaggio>> call, Throwable t) {
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                    log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                    // A transport failure turns into a FailedStatus whose message the parent later
                    // collects into its error text.
                    setStatus(new FailedStatus(t.getMessage()));
                    log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                }
            });
        }
    }
}
