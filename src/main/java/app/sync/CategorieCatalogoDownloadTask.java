/*
 * Downloads the catalogue categories and merges them into the local database. execute publishes
 * progress, then enqueues the request. The response callback writes the rows only when
 * handleResponse accepts it, and then publishes success with the server's message. Unlike the
 * replacing downloads, the table is never cleared here.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.CategorieCatalogo;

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

public class CategorieCatalogoDownloadTask extends SyncTask {
    public CategorieCatalogoDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        RestClient.createService(context, GeaApi.class)
                .getCategorieCataloghi()
                .enqueue(new Callback<ApiEnvelope<List<CategorieCatalogo>>>(){
                    @Override
                    public void onFailure(Call<ApiEnvelope<List<CategorieCatalogo>>> call, Throwable t) {
                        publish(new ErrorState(t.getMessage()));
                    }

                    @Override
                    public void onResponse(Call<ApiEnvelope<List<CategorieCatalogo>>> call, Response<ApiEnvelope<List<CategorieCatalogo>>> response) {
                        if (handleResponse(response)) {
                            // The thread-state log lines bracket the database write, recording
                            // whether it runs on the main thread before and after.
                            logThreadState("CateogrieCataloghiTask");
                            // With no clearTable call, local categories that are absent from the
                            // response survive this sync; only the returned rows are created or
                            // updated.
                            CommonsDAO.createOrUpdate(response.body().data, true);
                            logThreadState("CateogrieCataloghiTask");
                            publish(new SuccessState(response.body().message));
                        }
                    }
                });
    }
}
