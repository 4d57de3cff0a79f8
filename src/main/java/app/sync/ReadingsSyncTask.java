/*
 * Downloads readings from the server in pages of 100, then acknowledges them and deletes locally
 * any downloaded reading the server did not confirm. execute may first clear the reading tables,
 * then asks the server for the count and chains one download child for each hundred, plus a final
 * acknowledge child, through ChainRunner. Download children append each lettura_id to the shared
 * downloadedIds. The acknowledge child sends that list, stores the confirmed count in syncedCount
 * and deletes the rest. onEvent collects each child's state and publishes overall success or the
 * joined error messages once all have reported.
 */
package app.sync;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;

import java.util.ArrayList;
import java.util.List;

import app.core.AppState;
import app.core.StringUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.rest.ChainRunner;
import app.rest.GeaApi;
import app.rest.RestClient;
import app.response.ApiEnvelope;
import state.CountProgressState;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;
import state.TaskState;

public class ReadingsSyncTask extends SyncTask implements ChainRunner.ChainListener {
    /**
     * Filled by the download batches. It is sent in the acknowledge request and afterwards holds
     * only the unconfirmed ids, which are deleted.
     */
    private List<Integer> downloadedIds = new ArrayList<>();
    /**
     * Set by the acknowledge child to the number of confirmed ids, and used for the final success
     * message.
     */
    private int syncedCount = 0;
    /**
     * Passed to both the count request and the page requests, so both use the same selection.
     */
    private boolean fullSync;

    public ReadingsSyncTask(Context context, String name, String tag, boolean fullSync) {
        super(context, name, tag, TaskType.DOWNLOAD);
        this.fullSync = fullSync;
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        // se fine_lavorazione è impostato, svuota le tabelle locali delle letture
        // prima di effettuare il download
        if (AppState.Letturista.fine_lavorazione > 0) {
            // AppState.Letturista must already be set before execute, e.g. by
            // LetturistaDownloadTask. These four tables are emptied before the count request, so
            // they stay empty even if the download then fails.
            CommonsDAO.clearTable(Lettura.class);
            CommonsDAO.clearTable(LetturaRilevazione.class);
            CommonsDAO.clearTable(LetturaFoto.class);
            CommonsDAO.clearTable(ActivityEntity.class);
        }

        GeaApi service = RestClient.createService(context, GeaApi.class);
        service.countLetture(fullSync).enqueue(new Callback<ApiEnvelope<Integer>>() {
            @Override
            public void onResponse(Call<ApiEnvelope<Integer>> apiCall, Response<ApiEnvelope<Integer>> response) {
                if (handleResponse(response)) {
                    List<SyncTask> tasks = new ArrayList<>();
                    // A count of 250 gives offsets 0, 100 and 200, so three download children. A
                    // count of 0 gives none, and the acknowledge child then sends an empty id
                    // list.
                    for (int i = 0; i < response.body().data; i += 100)
                        tasks.add(new ReadingsDownloadBatchTask(context, "letture-download-" + i, i));

                    // Appended last in the list because it sends downloadedIds, which the batches
                    // fill.
                    tasks.add(new ReadingsAcknowledgeTask(context, "letture-acknowledge"));

                    // The total is the number of download children plus one, and onEvent checks
                    // completion against it.
                    publish(new CountProgressState(tasks.size()));
                    new ChainRunner(tasks, ReadingsSyncTask.this).start();
                }
            }

            @Override
            public void onFailure(Call<ApiEnvelope<Integer>> apiCall, Throwable t) {
                // If the throwable's own message is blank, the cause's message is used, so wrapped
                // errors still give readable text.
                String msg = t.getMessage();
                if (StringUtils.isBlank(msg) && t.getCause() != null)
                    msg = t.getCause().getMessage();
                publish(new ErrorState(msg));
            }
        });
    }

    @Override
    public void onEvent(SyncTask task, TaskState state) {
        CountProgressState count = (CountProgressState) getResult();
        count.addResult(state);
        if (count.getCompletedCount() == count.getTotalCount()) {
            StringBuilder errors = new StringBuilder();
            for (TaskState s : count.getResults())
                if (s instanceof ErrorState)
                    errors.append(((ErrorState) s).getMessage()).append("\n");

            // With no child error, a syncedCount of 0 gives the nothing-to-sync message; otherwise
            // the count is reported.
            if (errors.length() == 0) {
                String msg;
                if (syncedCount == 0)
                    msg = "Nessun elemento da sincronizzare.";
                else
                    msg = String.format("%d letture sincronizzate con successo.", syncedCount);
                publish(new SuccessState(msg));
            } else
                publish(new ErrorState(errors.toString()));
        } else
            publish(count);
    }

    private class ReadingsDownloadBatchTask extends SyncTask {
        private int offset;

        private ReadingsDownloadBatchTask(Context context, String name, int offset) {
            super(context, name, null, TaskType.DOWNLOAD);
            this.offset = offset;
        }

        @Override
        public void execute() {
            GeaApi service = RestClient.createService(context, GeaApi.class);
            // The page size 100 matches the loop step in execute, so successive offsets fetch
            // adjacent pages.
            service.getLetture(fullSync, 100, offset).enqueue(new Callback<ApiEnvelope<List<Lettura>>>() {
                @Override
                public void onResponse(Call<ApiEnvelope<List<Lettura>>> apiCall, Response<ApiEnvelope<List<Lettura>>> response) {
                    if (handleResponse(response)) {
                        // Rows are stored before their ids are recorded, so downloadedIds only
                        // holds readings already written locally.
                        CommonsDAO.createOrUpdateLetture(response.body().data);
                        logThreadState("DownloadTask");
                        for (Lettura lettura : response.body().data)
                            downloadedIds.add(lettura.lettura_id);

                        publish(new SuccessState(null));
                    }
                }

                @Override
                public void onFailure(Call<ApiEnvelope<List<Lettura>>> apiCall, Throwable t) {
                    String msg = t.getMessage();
                    if (StringUtils.isBlank(msg) && t.getCause() != null)
                        msg = t.getCause().getMessage();
                    publish(new ErrorState(msg));
                }
            });
        }
    }

    private class ReadingsAcknowledgeTask extends SyncTask {
        private ReadingsAcknowledgeTask(Context context, String name) {
            super(context, name, null, TaskType.DOWNLOAD);
        }

        @Override
        public void execute() {
            GeaApi service = RestClient.createService(context, GeaApi.class);
            service.acknowledgeLetture(downloadedIds).enqueue(new Callback<ApiEnvelope<List<Integer>>>() {
                @Override
                public void onResponse(Call<ApiEnvelope<List<Integer>>> apiCall, Response<ApiEnvelope<List<Integer>>> response) {
                    if (handleResponse(response)) {
                        // The response data is the list of confirmed ids, and its size becomes the
                        // count in the final message.
                        syncedCount = response.body().data.size();
                        logThreadState("AcknowledgeTask");

                        // delete the downloaded readings the server did not acknowledge
                        downloadedIds.removeAll(response.body().data);

                        if (downloadedIds.size() > 0) {
                            // The remaining ids are joined into an IN clause, e.g. 3 and 8 give
                            // lettura_id IN (3,8), and the matching Lettura rows are deleted.
                            StringBuilder where = new StringBuilder("lettura_id IN (");
                            for (int i = 0; i < downloadedIds.size(); i++) {
                                where.append(downloadedIds.get(i));
                                if (i < downloadedIds.size() - 1)
                                    where.append(",");
                            }
                            where.append(")");

                            new Delete().from(Lettura.class).where(where.toString()).execute();
                        }

                        // Success is published with the server message whether or not anything was
                        // deleted.
                        publish(new SuccessState(response.body().message));
                    }
                }

                @Override
                public void onFailure(Call<ApiEnvelope<List<Integer>>> apiCall, Throwable t) {
                    String msg = t.getMessage();
                    if (StringUtils.isBlank(msg) && t.getCause() != null)
                        msg = t.getCause().getMessage();
                    publish(new ErrorState(msg));
                }
            });
        }
    }

}
