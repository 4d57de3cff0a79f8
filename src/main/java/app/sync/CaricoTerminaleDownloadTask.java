/*
 * Fetches every CaricoTerminale record from the server and makes the local table hold exactly that
 * set. execute publishes a progress state and enqueues the request, then returns; the outcome
 * arrives later in one of the two callbacks. Each callback ends by publishing one state: an error,
 * or a success carrying the server's message.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.CaricoTerminale;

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

public class CaricoTerminaleDownloadTask extends SyncTask {
    public CaricoTerminaleDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        RestClient.createService(context, GeaApi.class)
                .getCaricoTerminali()
                .enqueue(new Callback<ApiEnvelope<List<CaricoTerminale>>>(){
                    @Override
                    public void onFailure(Call<ApiEnvelope<List<CaricoTerminale>>> call, Throwable t) {
                        publish(new ErrorState(t.getMessage()));
                    }

                    @Override
                    public void onResponse(Call<ApiEnvelope<List<CaricoTerminale>>> call, Response<ApiEnvelope<List<CaricoTerminale>>> response) {
                        if (handleResponse(response)) {
                            // The table is emptied before the rows are written, so any record the
                            // server no longer returns is gone locally. On a non-successful
                            // response handleResponse has already published the error and returns
                            // false, so nothing is deleted.
                            CommonsDAO.clearTable(CaricoTerminale.class);
                            CommonsDAO.createOrUpdate(response.body().data, true);

                            publish(new SuccessState(response.body().message));
                        }
                    }
                });
    }
}
