/*
 * Downloads the reader record, saves the first element of the returned list locally and sets it as
 * the app-wide AppState.Letturista. A ProgressState goes out before the asynchronous call. The
 * Retrofit callback then publishes either the server message as success or the throwable message
 * as an error.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;

import java.util.List;

import app.core.AppState;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.rest.GeaApi;
import app.rest.RestClient;
import app.response.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class LetturistaDownloadTask extends SyncTask {
    public LetturistaDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        GeaApi service = RestClient.createService(context, GeaApi.class);
        service.getLetturisti().enqueue(new Callback<ApiEnvelope<List<Letturista>>>() {
            @Override
            public void onResponse(Call<ApiEnvelope<List<Letturista>>> apiCall, Response<ApiEnvelope<List<Letturista>>> response) {
                if (handleResponse(response)) {
                    // Only the first list element is used; any others are ignored.
                    Letturista lett = response.body().data.get(0);
                    CommonsDAO.createOrUpdate(lett);
                    // Set after saving so that later code reading AppState.Letturista, such as the
                    // fine_lavorazione check in ReadingsSyncTask, sees the downloaded values.
                    AppState.Letturista = lett;
                    publish(new SuccessState(response.body().message));
                }
            }

            @Override
            public void onFailure(Call<ApiEnvelope<List<Letturista>>> apiCall, Throwable t) {
                publish(new ErrorState(t.getMessage()));
            }
        });
    }
}
