/*
 * Downloads the system records and replaces the local GeaSystem table with them. execute publishes
 * progress and enqueues the request. A transport failure publishes an error, and a response
 * rejected by handleResponse has already been reported there. An accepted response is written and
 * then announced with the server's message.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.GeaSystem;

import java.util.List;

import app.rest.GeaApi;
import app.rest.RestClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.response.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class GeaSystemDownloadTask extends SyncTask {

    public GeaSystemDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        RestClient.createService(context, GeaApi.class)
                .getSystem()
                .enqueue(new Callback<ApiEnvelope<List<GeaSystem>>>(){
                    @Override
                    public void onFailure(Call<ApiEnvelope<List<GeaSystem>>> call, Throwable t) {
                        publish(new ErrorState(t.getMessage()));
                    }

                    @Override
                    public void onResponse(Call<ApiEnvelope<List<GeaSystem>>> call, Response<ApiEnvelope<List<GeaSystem>>> response) {
                        if (handleResponse(response)) {
                            CommonsDAO.clearTable(GeaSystem.class);
                            // Unlike the other downloads, createOrUpdate is called here without
                            // the second boolean argument.
                            CommonsDAO.createOrUpdate(response.body().data);
                            publish(new SuccessState(response.body().message));
                        }
                    }
                });
    }
}
