/*
 * Uploads pending readings in pages of five by running a chain of subtasks and folds their results
 * into one final state. execute counts the readings, then builds upload tasks for every page,
 * check tasks for the same pages, a status-update task and a status-fail task, and hands them to
 * ChainRunner. The inner tasks share this job's counters and id lists. onEvent receives each
 * subtask's state, republishes progress, and once all tasks have reported it publishes a summary.
 * The order matters because the status tasks read the ids gathered by the upload and check tasks.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import com.activeandroid.query.Update;
import com.google.gson.reflect.TypeToken;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.StatisticsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.rest.ChainRunner;
import app.rest.GeaApi;
import app.rest.RestClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.response.ApiEnvelope;
import it.fenletec.gea5.rest.entities.RegisterCheckResponse;
import it.fenletec.gea5.rest.entities.RegisterResponse;
import state.CountProgressState;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;
import state.TaskState;
import state.WarningState;

public class ReadingsUploadJob extends SyncTask implements ChainRunner.ChainListener {
    /**
     * Selects which readings are counted and paged: the old-readings count and query when true,
     * the to-upload set otherwise.
     */
    private boolean oldReadingsOnly;
    /**
     * Passed negated to both the count and the paging query, so one flag governs both and they
     * stay consistent.
     */
    private boolean filterSent;

    /**
     * Ids the server reports as registered. StatusUpdateTask marks these as sent.
     */
    private List<Integer> uploadedIds = new ArrayList<>();
    /**
     * Sum of the error counts the upload responses report.
     */
    private int errorCount = 0;
    /**
     * Sum of the invalid counts from both the upload and the check responses.
     */
    private int skippedCount = 0;
    /**
     * Ids the check responses report in errors. StatusFailTask returns these readings to LET so
     * they are sent again.
     */
    private List<Integer> retryIds = new ArrayList<>();


    public ReadingsUploadJob(Context context, String name, String tag,
                             boolean oldReadingsOnly, boolean filterSent) {
        super(context, name, tag, TaskType.UPLOAD);
        this.oldReadingsOnly = oldReadingsOnly;
        this.filterSent = filterSent;
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        List<SyncTask> tasks = new ArrayList<>();

        // The page count rounds up. For cnt = 12, the offsets are 0, 5 and 10, giving three upload
        // tasks and three check tasks; adding the two status tasks makes eight in total. For cnt =
        // 0 only the two status tasks are built.
        int cnt;
        if (oldReadingsOnly)
            cnt = StatisticsDAO.getCountOldReadings();
        else
            cnt = StatisticsDAO.getLettureToUploadCount(!filterSent);

        // upload tasks
        for (int i = 0; i < cnt; i += 5)
            tasks.add(new ReadingsUploadTask(context, "letture-upload-" + i, i));

        // check tasks
        for (int i = 0; i < cnt; i += 5)
            tasks.add(new ReadingsCheckTask(context, "letture-check-" + i, i));

        tasks.add(new StatusUpdateTask(context, "letture-status-update"));

        tasks.add(new StatusFailTask(context, "letture-status-fail-update"));

        // This count state becomes the job's stored result, and onEvent reads it back through
        // getResult to track completion.
        publish(new CountProgressState(tasks.size()));

        // The upload tasks come first, then the checks, then the status update, then the fail
        // update. The status tasks depend on every earlier page having already filled uploadedIds
        // and retryIds.
        new ChainRunner(tasks, this).start();
    }

    @Override
    public void onEvent(SyncTask task, TaskState result) {
        // getResult still returns the CountProgressState published in execute, because the only
        // intermediate publish in this method re-publishes that same object.
        CountProgressState cpr = (CountProgressState) getResult();
        cpr.addResult(result);

        // The final verdict is given only once every task has reported. Until then, the updated
        // count is republished as progress.
        if (cpr.getCompletedCount() == cpr.getTotalCount()) {
            StringBuilder sb = new StringBuilder();

            // Messages from subtask error states are collected one per line. If there are any,
            // they replace the numeric summary entirely.
            for (TaskState s : cpr.getResults()) {
                if (s instanceof ErrorState) {
                    sb.append(((ErrorState) s).getMessage());
                    sb.append("\n");
                }
            }

            String res = String.format("Record registrati con successo: %d.\n" +
                            "Record ignorati perché già registrati: %d.\n" +
                            "Record in errore: %d.\n" +
                            "Record da ritrasmettere: %d.",
                    uploadedIds.size(), skippedCount, errorCount, retryIds.size());

            // Without subtask errors, the summary is an error if any record was skipped or failed,
            // a warning if only retries remain, and a success otherwise. For example, 10 uploaded,
            // 0 skipped, 0 errors and 2 retries gives a warning.
            if (sb.length() == 0) {
                if (skippedCount > 0 || errorCount > 0){
                    publish(new ErrorState(res));
                }
                else {
                    if (retryIds.size() > 0){
                        publish(new WarningState(res));
                    }
                    else{
                        publish(new SuccessState(res));
                    }
                }
            }
            else  {
                publish(new ErrorState(sb.toString()));
            }
        } else {
            publish(cpr);
        }
    }

    /**
     * Asks the server to verify the registration of one page of readings. It adds the reported
     * invalid count to skippedCount and collects the errored ids for retry. As a non-static inner
     * class, it reads the job's flags and writes the job's shared lists directly.
     */
    private class ReadingsCheckTask extends SyncTask {
        private int pageOffset;

        private ReadingsCheckTask(Context context, String name, int pageOffset) {
            super(context, name, null, TaskType.UPLOAD);

            this.pageOffset = pageOffset;
        }

        @Override
        public void execute() {

            // Uses the same query and arguments as the matching upload task, so it checks the same
            // page of five at this offset.
            List<Lettura> letture = ReadingsDAO.getListReadingsToUpload(true, 5, pageOffset, oldReadingsOnly, !filterSent);


            Log.d("TRASMISSIONE", "WORK CHECK TASK");
            RestClient.createService(context, GeaApi.class)
                    .checkRegisterLetture(letture)
                    .enqueue(new Callback<ApiEnvelope<RegisterCheckResponse>>() {
                        @Override
                        public void onFailure(Call<ApiEnvelope<RegisterCheckResponse>> call, Throwable t) {
                            try {
                                // If the cause or its message cannot be read, the exception is
                                // caught and a fixed message is published instead.
                                publish(new ErrorState(t.getCause().getMessage()));
                            } catch (Exception e){
                                publish(new ErrorState("Error onFailure /check_register"));
                            }
                            t.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call<ApiEnvelope<RegisterCheckResponse>> call, Response<ApiEnvelope<RegisterCheckResponse>> response) {

                            ApiEnvelope<RegisterCheckResponse> body = null;
                            String errorText = null;
                            if (response.isSuccessful()) {
                                body = response.body();
                                Log.d("TRASMISSIONE", "WORK CHECK TASK " + response.toString() );

                            } else {
                                // A non-2xx body is still parsed as an envelope, so per-record
                                // results the server sends with an error status are counted. A
                                // parse failure leaves body null and falls through to the error
                                // branch below.
                                try {
                                    errorText = response.errorBody().string();
                                    body = RestClient.gson.fromJson(errorText,
                                            new TypeToken<ApiEnvelope<RegisterCheckResponse>>() {
                                            }.getType());
                                } catch (Exception ex) {
                                    // ignored!!!
                                }
                            }

                            if (body != null && body.data != null) {
                                Log.d("TRASMISSIONE", "WORK CHECK TASK " + body.toString());
                                skippedCount += body.data.invalid;
                                // It assumes errors is non-null whenever data is present.
                                retryIds.addAll(body.data.errors);

                                publish(new SuccessState(null));
                            } else {
                                // The raw error text is preferred, and the HTTP status message is
                                // used when that text is null or empty.
                                publish(new ErrorState(errorText != null && !errorText.isEmpty() ? errorText : response.message()));
                            }
                        }
                    });
        }
    }

    /**
     * Sends one page of readings for registration. It adds the registered ids to uploadedIds, the
     * invalid count to skippedCount, and the error count to errorCount. Like the check task, it
     * reads the job's flags and writes its shared counters.
     */
    private class ReadingsUploadTask extends SyncTask {
        private int pageOffset;

        private ReadingsUploadTask(Context context, String name, int pageOffset) {
            super(context, name, null, TaskType.UPLOAD);

            this.pageOffset = pageOffset;
        }

        @Override
        public void execute() {
            // Reads the page of five at pageOffset, which matches the step used when the job built
            // its tasks.
            List<Lettura> letture = ReadingsDAO.getListReadingsToUpload(true, 5, pageOffset, oldReadingsOnly, !filterSent);

            RestClient.createService(context, GeaApi.class)
                    .registerLetture(letture)
                    .enqueue(new Callback<ApiEnvelope<RegisterResponse>>() {
                        @Override
                        public void onFailure(Call<ApiEnvelope<RegisterResponse>> call, Throwable t) {
                            // The cause's message is used when one is present. Otherwise, dflt
                            // stays true and the generic message is published.
                            boolean dflt = true;
                            if (t != null && t.getCause() != null && t.getCause().getMessage() != null){
                                publish(new ErrorState(t.getCause().getMessage()));
                                dflt = false;
                            }

                            if (dflt) publish(new ErrorState("Request letture failed!"));
                        }

                        @Override
                        public void onResponse(Call<ApiEnvelope<RegisterResponse>> call, Response<ApiEnvelope<RegisterResponse>> response) {
                            ApiEnvelope<RegisterResponse> body = null;
                            String errorText = null;

                            // Error bodies are parsed the same way as in the check task, so a
                            // partially failed request can still report its counts.
                            if (response.isSuccessful()) {
                                body = response.body();
                            } else {
                                try {
                                    errorText = response.errorBody().string();
                                    body = RestClient.gson.fromJson(errorText,
                                            new TypeToken<ApiEnvelope<RegisterResponse>>() {
                                            }.getType());
                                } catch (Exception ex) {
                                    // ignored!!!
                                }
                            }

                            if (body != null && body.data != null) {
                                // A null id list publishes an error as the page's only state,
                                // but the counters are updated anyway.
                                if (body.data.successful != null)
                                    uploadedIds.addAll(body.data.successful);
                                else
                                    publish(new ErrorState("successful array is null"));

                                // The counters are updated from the parsed body whether the
                                // response was successful or not.
                                skippedCount += body.data.invalid;
                                errorCount += body.data.errors;

                                if (body.data.successful != null)
                                    publish(new SuccessState(null));
                            } else {
                                // Reached when no envelope with data could be obtained. No
                                // counters change for this page.
                                publish(new ErrorState(errorText != null && !errorText.isEmpty() ? errorText : response.message()));
                            }
                        }
                    });
        }
    }

    /**
     * Marks the readings the server registered as sent. It runs after every upload and check task,
     * so uploadedIds is complete by then. It always publishes success, even when there is nothing
     * to update.
     */
    private class StatusUpdateTask extends SyncTask {
        private StatusUpdateTask(Context context, String name) {
            super(context, name, null, TaskType.UPLOAD);
        }

        @Override
        public void execute() {
            // With no uploaded ids, no IN list is built and no update runs.
            if (uploadedIds.size() > 0) {
                StringBuilder where = new StringBuilder("lettura_id IN (");
                for (int i = 0; i < uploadedIds.size(); i++) {
                    where.append(uploadedIds.get(i));
                    if (i < uploadedIds.size() - 1)
                        where.append(",");
                }
                where.append(")");

                // Photos of every uploaded reading are flagged as sent, whatever the reading's
                // current stato.
                new Update(LetturaFoto.class)
                        .set("inviato = 1")
                        .where(where.toString())
                        .execute();

                where.append(" AND stato = 'LET'");

                // The extra condition appended above restricts the move to SPE to readings still
                // in LET. For example, ids [3, 8] give "lettura_id IN (3,8) AND stato = 'LET'".
                new Update(Lettura.class)
                        .set("stato = 'SPE'")
                        .where(where.toString())
                        .execute();
            }

            publish(new SuccessState(null));
        }
    }

    /**
     * Returns the readings the check flagged for retry from SPE to LET. It runs after
     * StatusUpdateTask, so a reading both registered and flagged ends in LET and is picked up
     * again by the next upload.
     */
    private class StatusFailTask extends SyncTask {
        private StatusFailTask(Context context, String name) {
            super(context, name, null, TaskType.UPLOAD);
        }

        @Override
        public void execute() {
            Log.d("TRASMISSIONE", "WORK CHECK fail task " + retryIds.size());
            if (retryIds.size() > 0) {
                StringBuilder where = new StringBuilder("lettura_id IN (");
                for (int i = 0; i < retryIds.size(); i++) {
                    where.append(retryIds.get(i));
                    if (i < retryIds.size() - 1){
                        where.append(",");
                    }
                }

                where.append(")");
                where.append(" AND stato = 'SPE'");
                Log.d("TRASMISSIONE", "Where builder " + where.toString());
                // The stato = 'SPE' condition means only readings already moved to sent are
                // reverted; readings in any other stato are left as they are.
                new Update(Lettura.class)
                        .set("stato = 'LET'")
                        .where(where.toString())
                        .execute();
            }

            publish(new SuccessState(null));
        }
    }
}
