/*
 * Fetches the list of Locazione records from the server and writes all of it to the local database
 * in one CommonsDAO.createOrUpdate call. It publishes progress first, then the server message on
 * success or the throwable message on failure.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Locazione;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.rest.GeaApi;
import app.rest.RestClient;
import app.response.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class LocazioneDownloadTask extends SyncTask {
    public LocazioneDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {
        publish(new ProgressState());
        GeaApi service = RestClient.createService(context, GeaApi.class);
        service.getLocazioni().enqueue(new Callback<ApiEnvelope<List<Locazione>>>() {
            @Override
            public void onResponse(Call<ApiEnvelope<List<Locazione>>> apiCall, Response<ApiEnvelope<List<Locazione>>> response) {
                if (handleResponse(response)) {
                    // The whole returned list goes into a single call, with the flag set to true.
                    CommonsDAO.createOrUpdate(response.body().data, true);
                    publish(new SuccessState(response.body().message));
                }
            }

            @Override
            public void onFailure(Call<ApiEnvelope<List<Locazione>>> apiCall, Throwable t) {
                // Transport failures only reach here; rejected responses are left to
                // handleResponse.
                publish(new ErrorState(t.getMessage()));
            }
        });
    }
}
