/*
 * Downloads the entity list and writes it into local storage through createOrUpdate. The call is
 * asynchronous. An accepted answer stores the rows and publishes the server's message, and a
 * failed call publishes the throwable's message.
 */
package app.sync;

import android.content.Context;

import app.rest.GeaApi;
import app.rest.RestClient;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Ente;

import java.util.List;

import app.response.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class EntityDownloadSync extends SyncTask {


    public EntityDownloadSync(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        Call<ApiEnvelope<List<Ente>>> call = RestClient.createService(context, GeaApi.class).getEnti();
        call.enqueue(new Callback<ApiEnvelope<List<Ente>>>() {

            @Override
            public void onFailure(Call<ApiEnvelope<List<Ente>>> call, Throwable throwable) {

                publish(new ErrorState(throwable.getMessage()));
            }

            @Override
            public void onResponse(Call<ApiEnvelope<List<Ente>>> call, Response<ApiEnvelope<List<Ente>>> result) {

                if (handleResponse(result)) {
                    // Unlike the counter, diagnostics and form downloads, no table is cleared
                    // first; the returned rows are passed straight to createOrUpdate.
                    CommonsDAO.createOrUpdate(result.body().data, true);
                    publish(new SuccessState(result.body().message));
                }
            }
        });

    }
}
