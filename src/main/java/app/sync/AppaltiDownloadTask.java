/*
 * Downloads the contract list (Appalto) and stores it locally after dropping the existing ones.
 * The request is enqueued after a progress state is published. A failure publishes an error. An
 * accepted response drops the old records, turns null names into empty strings, logs the thread
 * state, saves the list and publishes the server message.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;

import java.util.List;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;
import app.response.ApiEnvelope;
import app.rest.GeaApi;
import app.rest.RestClient;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class AppaltiDownloadTask extends SyncTask {

    public AppaltiDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        GeaApi service = RestClient.createService(context, GeaApi.class);

        service.getAppalti().enqueue(new Callback<ApiEnvelope<List<Appalto>>>() {
            @Override
            public void onFailure(Call<ApiEnvelope<List<Appalto>>> call, Throwable t) {
                publish(new ErrorState(t.getMessage()));
            }

            @Override
            public void onResponse(Call<ApiEnvelope<List<Appalto>>> call, Response<ApiEnvelope<List<Appalto>>> response) {
                if (handleResponse(response)) {
                    CommonsDAO.dropAppalti();
                    // null names are stored as empty strings
                    for(Appalto appalto : response.body().data)
                        if(appalto.nome == null)
                            appalto.nome = "";

                    logThreadState("AppaltiTask");

                    // Saving comes after the name loop, so no record reaches createOrUpdate with a
                    // null nome.
                    CommonsDAO.createOrUpdate(response.body().data);
                    publish(new SuccessState(response.body().message));
                }
            }
        });

    }

}
