/*
 * Uploads the PuntoPresa records returned by PreseDAO.getPreseToUpload in batches of five, which a
 * ChainRunner runs one after another. execute publishes a CountProgressState holding the batch
 * count and starts the chain with itself as listener. onEvent adds each batch result to that state
 * and republishes it until all batches have reported. It then ends with one SuccessState, or an
 * ErrorState that joins every batch error. Each batch deletes locally every intake point the
 * server confirms, together with its delivery points.
 */
package app.sync;

import android.content.Context;

import app.rest.ChainRunner;
import app.rest.GeaApi;
import app.rest.RestClient;

import com.activeandroid.query.Delete;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;

import java.util.ArrayList;
import java.util.List;

import app.response.ApiEnvelope;
import state.CountProgressState;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;
import state.TaskState;

public class SupplyPointUploadSync extends SyncTask implements ChainRunner.ChainListener {

    /**
     * Count of points selected in execute, shown in the final success message.
     */
    private int supplyPointCount = 0;

    public SupplyPointUploadSync(Context context, String name, String tag) {
        super(context, name, tag, TaskType.UPLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        List<SyncTask> chain = new ArrayList<>();

        List<PuntoPresa> puntiPresa = PreseDAO.getPreseToUpload(context);
        supplyPointCount = puntiPresa.size();

        // create batches
        int batchSize = 5;

        // Example: 12 points give idx 0, 5 and 10, which means batches of 5, 5 and 2 and a total
        // count of 3.
        for(int idx = 0; idx < puntiPresa.size(); idx += batchSize) {

            chain.add(new SupplyPointUploadSync.SupplyPointBatchUploadTask(context, "punti-presa-upload-" + idx,
                    puntiPresa.subList(idx, Math.min(idx+batchSize, puntiPresa.size()))));
        }

        if(chain.isEmpty()) {
            // no data to send
            publish(new SuccessState("Nessun dato da sincronizzare."));
        }
        else {
            publish(new CountProgressState(chain.size()));
            new ChainRunner(chain, this).start();
        }
    }

    @Override
    public void onEvent(SyncTask sender, TaskState result) {

        // The cast assumes getResult still holds the CountProgressState from execute; the else
        // branch republishes that same object.
        CountProgressState state = (CountProgressState) getResult();

        state.addResult(result);

        if(state.getCompletedCount() == state.getTotalCount()) {

            StringBuilder sb = new StringBuilder();
            // Every error message from a failed batch is kept, one per line; a single failure
            // makes the final state an ErrorState.
            for(TaskState res : state.getResults()) {
                if(res instanceof ErrorState) {
                    sb.append(((ErrorState) res).getMessage())
                            .append("\n");
                }
            }

            if(sb.length() == 0) {
                String msg;
                if(supplyPointCount == 0) {
                    msg = "Nessun elemento da sincronizzare.";
                }
                else {
                    msg = String.format("%d punti presa sincronizzati con successo.", supplyPointCount);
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
     * Supply points upload class
     */
    private static class SupplyPointBatchUploadTask extends SyncTask {

        /**
         * The slice of the outer list (a subList view) that this batch handles.
         */
        private List<PuntoPresa> supplyPoints;

        private SupplyPointBatchUploadTask(Context context, String name, List<PuntoPresa> supplyPoints) {
            super(context, name, null, TaskType.UPLOAD);
            this.supplyPoints = supplyPoints;
        }

        @Override
        public void execute() {

            GeaApi api = RestClient.createService(context, GeaApi.class);
            Call<ApiEnvelope<List<String>>> callSupplyPoints = api.registerPuntiPresa(this.supplyPoints);

            callSupplyPoints.enqueue(new Callback<ApiEnvelope<List<String>>>() {
                @Override
                public void onFailure(Call<ApiEnvelope<List<String>>> call, Throwable throwable) {
                    publish(new ErrorState(throwable.getMessage()));
                }

                @Override
                public void onResponse(Call<ApiEnvelope<List<String>>> call, Response<ApiEnvelope<List<String>>> result) {

                    if(handleResponse(result)) {
                        for (PuntoPresa p : SupplyPointBatchUploadTask.this.supplyPoints) {

                            // Only ids the server echoes back are removed; points left out of the
                            // list stay in the table.
                            if (result.body().data.contains(p.punto_presa_id)) {
                                // The confirmed intake point's delivery points are deleted first,
                                // so none is left referring to an intake point that no longer
                                // exists locally.
                                new Delete().from(PuntoErogazione.class)
                                        .where("punto_presa_id = ?", p.punto_presa_id).execute();
                                p.delete();
                            }
                        }
                        publish(new SuccessState(result.body().message));
                    }
                }
            });
        }
    }
}
