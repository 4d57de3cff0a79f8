/*
 * Uploads every activity waiting to be sent, in batches of ten, and reports one combined result.
 * execute splits the pending list into ActivityBatchUploadTask items and hands them to a
 * ChainRunner, with this object as listener. Each batch result comes back through onEvent, which
 * adds it to the CountProgressState published before the runner starts. Once the completed count
 * reaches the total, the errors of all batches are joined into one ErrorState, or else a
 * SuccessState with the activity count is published. Within a batch, only activities whose uuid
 * the server returns are flagged as sent and saved.
 */
package app.sync;

import android.content.Context;

import app.rest.ChainRunner;
import app.rest.GeaApi;
import app.rest.RestClient;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.entities.Attivita;

import java.util.ArrayList;
import java.util.List;

import app.response.ApiEnvelope;
import state.CountProgressState;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;
import state.TaskState;

public class ActivityUploadSync extends SyncTask implements ChainRunner.ChainListener {

    /**
     * Set in execute and read by onEvent to build the final success message.
     */
    int activityCount = 0;


    public ActivityUploadSync(Context context, String name, String tag) {
        super(context, name, tag, TaskType.UPLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        List<SyncTask> chain = new ArrayList<>();

        // Example: 23 pending activities give idx 0, 10 and 20, so the sublists hold 10, 10 and 3
        // items, which makes three tasks.
        final int batchSize = 10;

        List<Attivita> activities = AttivitaDAO.getToSend();
        activityCount = activities.size();

        // create upload chain of tasks
        for(int idx = 0; idx < activities.size(); idx += batchSize) {

            // Math.min keeps the last sublist inside the list. Each task name carries its starting
            // index, for example "attivita-upload-20".
            chain.add(new ActivityUploadSync.ActivityBatchUploadTask(context, "attivita-upload-" + idx,
                    activities.subList(idx, Math.min(idx + batchSize, activities.size()))));
        }

        // With nothing pending no runner is started, and success is published straight away.
        if(chain.isEmpty()) {
            // no data to send
            publish(new SuccessState("Nessun dato da sincronizzare."));

        }
        else {
            // send activities in batches
            publish(new CountProgressState(chain.size()));
            // onEvent casts getResult() to CountProgressState, so that state is published just
            // before the chain starts.
            new ChainRunner(chain, this).start();
        }
    }

    @Override
    public void onEvent(SyncTask sender, TaskState result) {

        // get the chain state, update it and put it back
        CountProgressState state = (CountProgressState) getResult();

        // Each batch outcome, success or error, counts toward completion.
        state.addResult(result);

        // Example: with a total of 3, the first two results republish the progress state, and the
        // third produces the final state.
        if(state.getCompletedCount() == state.getTotalCount()) {

            StringBuilder sb = new StringBuilder();
            for(TaskState res : state.getResults()) {
                // Only ErrorState results are collected; each message is followed by a newline.
                if(res instanceof ErrorState) {
                    sb.append(((ErrorState) res).getMessage())
                            .append("\n");
                }
            }

            if(sb.length() == 0) {
                String msg;
                if(activityCount == 0) {
                    msg = "Nessun elemento da sincronizzare.";
                }
                else {
                    // Example: 23 activities give "23 attività sincronizzate con successo.",
                    // counting activities, not batches.
                    msg = String.format("%d attività sincronizzate con successo.", activityCount);
                }
                publish(new SuccessState(msg));
            }
            else {
                publish(new ErrorState(sb.toString()));
            }
        }
        else {
            publish(state);
        }

    }

    /**
     * Activity upload class
     */
    private static class ActivityBatchUploadTask extends SyncTask {

        private List<Attivita> activities;

        private ActivityBatchUploadTask(Context context, String name, List<Attivita> activities) {
            super(context, name, null, TaskType.UPLOAD);
            this.activities = activities;
        }

        @Override
        public void execute() {

            // Each batch builds its own service, and the request runs asynchronously through
            // enqueue.
            GeaApi api = RestClient.createService(context, GeaApi.class);

            Call<ApiEnvelope<List<String>>> callActivities = api.registerAttivita(activities);

            callActivities.enqueue(new Callback<ApiEnvelope<List<String>>>() {
                @Override
                public void onFailure(Call<ApiEnvelope<List<String>>> call, Throwable throwable) {
                    // A network or conversion failure ends this batch with the throwable's
                    // message; none of its activities is marked.
                    publish(new ErrorState(throwable.getMessage()));
                }

                @Override
                public void onResponse(Call<ApiEnvelope<List<String>>> call, Response<ApiEnvelope<List<String>>> response) {

                    if(handleResponse(response)) {

                        // only activities confirmed by the server are marked as sent
                        for (Attivita a : ActivityBatchUploadTask.this.activities) {
                            // Activities of the batch whose uuid is missing from the returned list
                            // keep their inviato value and are not saved.
                            if (response.body().data.contains(a.uuid)) {
                                a.inviato = true;
                                a.save();
                            }
                        }

                        publish(new SuccessState(response.body().message));
                    }
                }
            });
        }
    }
}
