/*
 * Uploads the RadioDato readings still to be sent, in batches of ten that a ChainRunner runs one
 * after another. execute builds one RadioDataBatchUploadTask per batch, publishes a
 * CountProgressState sized to the batch count and starts the chain with itself as listener. Each
 * batch result comes back through onEvent, which adds it to that progress state and republishes it
 * until every batch has reported. It then publishes one SuccessState, or one ErrorState that joins
 * every batch error.
 */
package app.sync;

import android.content.Context;

import app.core.AppUtils;
import app.rest.ChainRunner;
import app.rest.GeaApi;
import app.rest.RestClient;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.RadioDato;

import java.util.ArrayList;
import java.util.List;

import app.response.ApiEnvelope;
import state.CountProgressState;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;
import state.TaskState;

public class RadioDataUploadSync extends SyncTask implements ChainRunner.ChainListener {

    /**
     * Number of records found by execute; the final success message uses it.
     */
    int radioDataCount = 0;

    public RadioDataUploadSync(Context context, String name, String tag) {
        super(context, name, tag, TaskType.UPLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        List<SyncTask> chain = new ArrayList<>();

        // print RadioDati to upload
        final int batchSize = 10;

        List<RadioDato> radioDati = ReadingsDAO.getRadioDatiToUpload();
        radioDataCount = radioDati.size();
        AppUtils.logDaily(context, "RADIODATI", "numero di radiodati da uplodare= " + radioDataCount);


        // create upload chain of tasks
        for(int idx = 0; idx < radioDati.size(); idx += batchSize) {

            // Example: 23 records give idx 0, 10 and 20, so batches of 10, 10 and 3 records; each
            // subList is a view over radioDati, not a copy.
            chain.add(new RadioDataUploadSync.RadioDataBatchUploadTask(context, "radiodati-upload-" + idx,
                    radioDati.subList(idx, Math.min(idx + batchSize, radioDati.size()))));
        }

        if(chain.isEmpty()) {
            // no data to send
            publish(new SuccessState("Nessun dato da sincronizzare."));
        }
        else {
            // onEvent compares the completed count against the total set here, so the total must
            // equal chain.size().
            publish(new CountProgressState(chain.size()));

            // send the radio data in batches
            new ChainRunner(chain, this).start();
        }
    }

    @Override
    public void onEvent(SyncTask sender, TaskState result) {

        // get the chain state, update it and put it back
        CountProgressState state = (CountProgressState) getResult();

        // The cast relies on getResult still being the CountProgressState from execute; the else
        // branch below republishes that same object, so the cast also holds for later batches.
        state.addResult(result);

        if(state.getCompletedCount() == state.getTotalCount()) {

            StringBuilder sb = new StringBuilder();
            // Each failed batch adds its message, one per line; a single failed batch makes the
            // whole upload end in an ErrorState even if the others succeeded.
            for(TaskState res : state.getResults()) {
                if(res instanceof ErrorState) {
                    sb.append(((ErrorState) res).getMessage())
                            .append("\n");
                }
            }

            if(sb.length() == 0) {
                String msg;
                if(radioDataCount == 0) {
                    msg = "Nessun elemento da sincronizzare.";
                }
                else {
                    msg = String.format("%d radio dati sincronizzati con successo.", radioDataCount);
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
     * RadioData upload class
     */
    private static class RadioDataBatchUploadTask extends SyncTask {

        /**
         * The slice of the outer list for this batch, read again when the response arrives.
         */
        private List<RadioDato> radioData;

        private RadioDataBatchUploadTask(Context context, String name, List<RadioDato> radioData) {
            super(context, name, null, TaskType.UPLOAD);
            this.radioData = radioData;
        }

        @Override
        public void execute() {

            GeaApi api = RestClient.createService(context, GeaApi.class);

            Call<ApiEnvelope<List<String>>> callRadioDati = api.registerRadioDati(radioData);

            callRadioDati.enqueue(new Callback<ApiEnvelope<List<String>>>() {
                @Override
                public void onFailure(Call<ApiEnvelope<List<String>>> call, Throwable throwable) {
                    publish(new ErrorState(throwable.getMessage()));
                }

                @Override
                public void onResponse(Call<ApiEnvelope<List<String>>> call, Response<ApiEnvelope<List<String>>> response) {

                    if(handleResponse(response)) {

                        // only data confirmed by the server is marked as sent
                        for(RadioDato a : RadioDataBatchUploadTask.this.radioData) {

                            // Only records whose uuid the server returns get inviato = 1 and are
                            // saved; records left out of the list keep their previous value, yet
                            // the batch still publishes a SuccessState.
                            if(response.body().data.contains(a.uuid)) {
                                a.inviato = 1;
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
