/*
 * Downloads the Lavorazione records from the server and stores them locally. execute publishes a
 * ProgressState, enqueues the Retrofit call and returns at once. The result arrives later on the
 * callback: on a transport failure it publishes an ErrorState; when handleResponse accepts the
 * response, it writes the data and publishes a SuccessState with the server's message.
 */
package app.sync;

import android.content.Context;

import app.rest.GeaApi;
import app.rest.RestClient;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Lavorazione;

import java.util.List;

import app.response.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class ProcessingDownloadSync extends SyncTask {


    public ProcessingDownloadSync(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        Call<ApiEnvelope<List<Lavorazione>>> call = RestClient.createService(context, GeaApi.class).getLavorazioni();
        call.enqueue(new Callback<ApiEnvelope<List<Lavorazione>>>() {

            @Override
            public void onFailure(Call<ApiEnvelope<List<Lavorazione>>> call, Throwable throwable) {

                publish(new ErrorState(throwable.getMessage()));
            }

            @Override
            public void onResponse(Call<ApiEnvelope<List<Lavorazione>>> call, Response<ApiEnvelope<List<Lavorazione>>> result) {

                // When handleResponse returns false, this callback publishes nothing itself.
                if (handleResponse(result)) {
                    CommonsDAO.createOrUpdate(result.body().data, true);
                    publish(new SuccessState(result.body().message));
                }
            }
        });
    }
}
