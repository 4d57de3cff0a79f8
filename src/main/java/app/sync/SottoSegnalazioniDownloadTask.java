/*
 * Downloads the Sottosegnalazione records and merges them into the local table without clearing
 * it. execute publishes progress and enqueues the call. The failure callback publishes an error,
 * while the response callback writes the rows only after handleResponse accepts them, then
 * publishes success with the server's message.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.SottoSegnalazione;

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

public class SottoSegnalazioniDownloadTask extends SyncTask {
    public SottoSegnalazioniDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        RestClient.createService(context, GeaApi.class)
                .getSottoSegnalazioni()
                .enqueue(new Callback<ApiEnvelope<List<SottoSegnalazione>>>(){
                    @Override
                    public void onFailure(Call<ApiEnvelope<List<SottoSegnalazione>>> call, Throwable t) {
                        publish(new ErrorState(t.getMessage()));
                    }

                    @Override
                    public void onResponse(Call<ApiEnvelope<List<SottoSegnalazione>>> call, Response<ApiEnvelope<List<SottoSegnalazione>>> response) {
                        if (handleResponse(response)) {
                            // Because nothing is deleted first, local rows missing from the
                            // response remain; only returned rows are created or updated.
                            CommonsDAO.createOrUpdate(response.body().data, true);

                            publish(new SuccessState(response.body().message));
                        }
                    }
                });
    }
}
