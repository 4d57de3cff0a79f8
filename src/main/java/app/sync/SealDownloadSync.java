/*
 * Downloads the Fascetta list and replaces the local table with it. execute publishes a
 * ProgressState and enqueues the call. The callback publishes an ErrorState on failure. When
 * handleResponse accepts the response, it clears the table, inserts the received list and
 * publishes a SuccessState with the server's message.
 */
package app.sync;

import android.content.Context;

import app.rest.GeaApi;
import app.rest.RestClient;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Fascetta;

import java.util.List;

import app.response.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class SealDownloadSync extends SyncTask {


    public SealDownloadSync(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        Call<ApiEnvelope<List<Fascetta>>> call = RestClient.createService(context, GeaApi.class).getFascette();
        call.enqueue(new Callback<ApiEnvelope<List<Fascetta>>>() {

            @Override
            public void onFailure(Call<ApiEnvelope<List<Fascetta>>> call, Throwable throwable) {

                publish(new ErrorState(throwable.getMessage()));
            }

            @Override
            public void onResponse(Call<ApiEnvelope<List<Fascetta>>> call, Response<ApiEnvelope<List<Fascetta>>> result) {

                if (handleResponse(result)) {
                    // The table is emptied first, so seals no longer on the server disappear
                    // locally instead of staying beside the new list.
                    CommonsDAO.clearTable(Fascetta.class);
                    CommonsDAO.insertFascette(result.body().data);
                    publish(new SuccessState(result.body().message));
                }
            }
        });
    }
}
