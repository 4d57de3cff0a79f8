/*
 * Uploads locally stored extra readings to the server in pages of ten, then deletes the ones the
 * server registered. execute counts the pending rows and builds one batch child for each ten rows,
 * plus a final status-update child, and hands them to a ChainRunner with this task as listener.
 * Each batch child posts its page and adds to the shared savedIds list the local ids whose reply
 * entry is non-null. The status child reads that list and deletes those rows. onEvent gathers
 * every child's result and publishes one final success or combined error once all have reported.
 */
package app.sync;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.StatisticsDAO;
import it.fenletec.gea5.db.entities.LetturaExtra;

import java.util.ArrayList;
import java.util.List;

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

public class ExtraReadingsUploadTask extends SyncTask implements ChainRunner.ChainListener {
    //lettura_extra_id delle letture extra registrate dal server
    private List<Integer> savedIds = new ArrayList<>();

    public ExtraReadingsUploadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.UPLOAD);
    }

    @Override
    public void execute() {
        publish(new ProgressState());
        List<SyncTask> tasks = new ArrayList<>();
        // A count of 25 gives offsets 0, 10 and 20, so three batch children. A count of 0 gives
        // none, and only the status child is in the list.
        int count = StatisticsDAO.getLettureExtraCount();
        for (int i = 0; i < count; i += 10)
            tasks.add(new ExtraReadingsBatchTask(context, "letture-extra-upload-" + i, i));

        // Appended after the batches so it sits last in the chain list, since its delete reads
        // savedIds, which the batches fill.
        tasks.add(new ExtraStatusUpdateTask(context, "letture-extra-status-update"));

        // The total is the number of batches plus one. onEvent compares the completed count with
        // this total to know when to report the final state.
        publish(new CountProgressState(tasks.size()));
        new ChainRunner(tasks, this).start();
    }

    @Override
    public void onEvent(SyncTask task, TaskState state) {
        // The cast relies on the CountProgressState published in execute still being the current
        // result when child events arrive.
        CountProgressState count = (CountProgressState) getResult();
        count.addResult(state);
        if (count.getCompletedCount() == count.getTotalCount()) {
            StringBuilder errors = new StringBuilder();
            for (TaskState s : count.getResults())
                if (s instanceof ErrorState)
                    errors.append(((ErrorState) s).getMessage()).append("\n");

            // With no child error, the message reports how many ids were saved. An empty savedIds
            // gives the nothing-to-sync message instead.
            if (errors.length() == 0) {
                String msg;
                if (savedIds.size() == 0)
                    msg = "Nessun dato da sincronizzare.";
                else
                    msg = String.format("%d record registrati con successo.", savedIds.size());
                publish(new SuccessState(msg));
            } else
                publish(new ErrorState(errors.toString()));
        } else
            publish(count);
    }

    private class ExtraReadingsBatchTask extends SyncTask {
        private int offset;

        private ExtraReadingsBatchTask(Context context, String name, int offset) {
            super(context, name, null, TaskType.UPLOAD);
            this.offset = offset;
        }

        @Override
        public void execute() {
            // The page size 10 matches the loop step in execute, so offsets 0, 10, 20 select
            // consecutive pages.
            final List<LetturaExtra> extras = ReadingsDAO.getListExtraReadingsToUpload(true, 10, offset);
            GeaApi service = RestClient.createService(context, GeaApi.class);
            service.registerNuoveUtenze(extras).enqueue(new Callback<ApiEnvelope<List<Integer>>>() {
                @Override
                public void onResponse(Call<ApiEnvelope<List<Integer>>> apiCall, Response<ApiEnvelope<List<Integer>>> response) {
                    // Ids are recorded and success is published only when handleResponse accepts
                    // the response.
                    if (handleResponse(response)) {
                        // The reply list is matched to the uploaded list by position: a non-null
                        // entry at index i marks extras.get(i) as registered, so its
                        // lettura_extra_id is added to savedIds.
                        for (int i = 0; i < extras.size(); i++)
                            if (response.body().data.get(i) != null)
                                savedIds.add(extras.get(i).lettura_extra_id);

                        publish(new SuccessState(null));
                    }
                }

                @Override
                public void onFailure(Call<ApiEnvelope<List<Integer>>> apiCall, Throwable t) {
                    publish(new ErrorState(t.getMessage()));
                }
            });
        }
    }

    private class ExtraStatusUpdateTask extends SyncTask {
        private ExtraStatusUpdateTask(Context context, String name) {
            super(context, name, null, TaskType.UPLOAD);
        }

        @Override
        public void execute() {
            //delete the extra readings registered by the server
            if (savedIds.size() > 0) {
                // Joins the ids into an IN clause with no comma after the last one, e.g. ids 4, 7,
                // 9 give id IN (4,7,9).
                StringBuilder where = new StringBuilder("id IN (");
                for (int i = 0; i < savedIds.size(); i++) {
                    where.append(savedIds.get(i));
                    if (i < savedIds.size() - 1)
                        where.append(",");
                }
                where.append(")");

                new Delete().from(LetturaExtra.class).where(where.toString()).execute();
            }

            // Published whether or not any rows were deleted, so this step reports a result even
            // when savedIds is empty.
            publish(new SuccessState(null));
        }
    }
}
