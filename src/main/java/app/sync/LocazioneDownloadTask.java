package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Locazione;

import java.util.List;

import app.http.ApiCall;
import app.http.ApiCallback;
import app.http.ApiResponse;
import app.rest.GeaApi;
import app.rest.RestClient;
import app.rest.model.ApiEnvelope;
import app.sync.state.ErrorState;
import app.sync.state.ProgressState;
import app.sync.state.SuccessState;

/**
 * Downloads the locations and stores them through CommonsDAO in one call.
 */
public class LocazioneDownloadTask extends SyncTask {
    public LocazioneDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute2() {
        publish(new ProgressState());
        GeaApi service = RestClient.createService(context, GeaApi.class);
        service.getLocazioni().enqueue(new ApiCallback<ApiEnvelope<List<Locazione>>>() {
            @Override
            public void onResponse(ApiCall<ApiEnvelope<List<Locazione>>> apiCall, ApiResponse<ApiEnvelope<List<Locazione>>> response) {
                if (handleResponse(response)) {
                    // The true flag is passed to CommonsDAO.createOrUpdate; its effect is defined
                    // there.
                    CommonsDAO.createOrUpdate(response.getBody().data, true);
                    publish(new SuccessState(response.getBody().message));
                }
            }

            @Override
            public void onFailure(ApiCall<ApiEnvelope<List<Locazione>>> apiCall, Throwable t) {
                publish(new ErrorState(t.getMessage()));
            }
        });
    }
}
