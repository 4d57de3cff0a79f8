/*
 * Replaces the local Catalogo table with the list the server returns. execute publishes a progress
 * state and enqueues the call asynchronously. A transport failure becomes an error state. A
 * successful response is written to the database before the success state, with the server's
 * message, is published.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Catalogo;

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

public class CatalogoDownloadTask extends SyncTask {
    public CatalogoDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        RestClient.createService(context, GeaApi.class)
                .getCataloghi()
                .enqueue(new Callback<ApiEnvelope<List<Catalogo>>>() {
                    @Override
                    public void onFailure(Call<ApiEnvelope<List<Catalogo>>> call, Throwable t) {
                        publish(new ErrorState(t.getMessage()));
                    }

                    @Override
                    public void onResponse(Call<ApiEnvelope<List<Catalogo>>> call, Response<ApiEnvelope<List<Catalogo>>> response) {
                        if (handleResponse(response)) {
                            // Clearing first means the write is a full replacement rather than a
                            // merge. The delete only happens once handleResponse has accepted the
                            // response, so a failed request leaves the old catalogue in place.
                            CommonsDAO.clearTable(Catalogo.class);
                            CommonsDAO.createOrUpdate(response.body().data, true);

                            publish(new SuccessState(response.body().message));
                        }
                    }
                });
    }
}
