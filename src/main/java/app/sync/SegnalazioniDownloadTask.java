/*
 * Downloads the Segnalazione records and replaces the local table with them. execute publishes
 * progress and enqueues the request asynchronously. A transport failure publishes the exception
 * message as an error. An accepted response clears the table, writes the returned rows, and
 * publishes success with the server's message.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Segnalazione;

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

public class SegnalazioniDownloadTask extends SyncTask {
    public SegnalazioniDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        RestClient.createService(context, GeaApi.class)
                .getSegnalazioni()
                .enqueue(new Callback<ApiEnvelope<List<Segnalazione>>>(){
                    @Override
                    public void onFailure(Call<ApiEnvelope<List<Segnalazione>>> call, Throwable t) {
                        publish(new ErrorState(t.getMessage()));
                    }

                    @Override
                    public void onResponse(Call<ApiEnvelope<List<Segnalazione>>> call, Response<ApiEnvelope<List<Segnalazione>>> response) {
                        if (handleResponse(response)) {
                            // The clear is gated by handleResponse, so a rejected response keeps
                            // the existing rows. On success, records removed on the server
                            // disappear locally as well.
                            CommonsDAO.clearTable(Segnalazione.class);
                            CommonsDAO.createOrUpdate(response.body().data, true);

                            publish(new SuccessState(response.body().message));
                        }
                    }
                });
    }
}
