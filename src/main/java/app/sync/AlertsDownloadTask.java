/*
 * Downloads alerts from the server and replaces the locally stored ones. After a progress state,
 * the request runs asynchronously. A failure publishes an error. An accepted response empties the
 * alert table, saves each returned alert on its own and publishes the server message as success.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Alert;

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

public class AlertsDownloadTask extends SyncTask {

    public AlertsDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        GeaApi service = RestClient.createService(context, GeaApi.class);

        service.getAlerts().enqueue(new Callback<ApiEnvelope<List<Alert>>>() {

            @Override
            public void onFailure(Call<ApiEnvelope<List<Alert>>> call, Throwable t) {
                publish(new ErrorState(t.getMessage()));
            }

            @Override
            public void onResponse(Call<ApiEnvelope<List<Alert>>> call, Response<ApiEnvelope<List<Alert>>> response) {
                if (handleResponse(response)) {
                    // The table is emptied before the loop, so after success it holds only this
                    // response's alerts.
                    CommonsDAO.clearTable(Alert.class);
                    for (Alert alert : response.body().data) {
                        alert.save();
                    }
                    publish(new SuccessState(response.body().message));
                }
            }

        });

    }

}
