/*
 * Downloads the reading types and merges them into the local TipoRilevazione table. execute
 * publishes progress and enqueues the call. Failures publish the exception message as an error. An
 * accepted response is written row by row through createOrUpdate, without clearing the table, and
 * then the server's message is published as success.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.TipoRilevazione;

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

public class TipoRilevazioneDownloadTask extends SyncTask {
    public TipoRilevazioneDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        RestClient.createService(context, GeaApi.class)
                .getLettureTipi()
                .enqueue(new Callback<ApiEnvelope<List<TipoRilevazione>>>(){
                    @Override
                    public void onFailure(Call<ApiEnvelope<List<TipoRilevazione>>> call, Throwable t) {
                        publish(new ErrorState(t.getMessage()));
                    }

                    @Override
                    public void onResponse(Call<ApiEnvelope<List<TipoRilevazione>>> call, Response<ApiEnvelope<List<TipoRilevazione>>> response) {
                        if (handleResponse(response)) {
                            // With no clearTable call, types that the server no longer returns
                            // stay in the local table.
                            CommonsDAO.createOrUpdate(response.body().data, true);

                            publish(new SuccessState(response.body().message));
                        }
                    }
                });
    }
}
