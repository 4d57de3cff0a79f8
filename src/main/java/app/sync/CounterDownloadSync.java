/*
 * Downloads the full list of counters and replaces the local Contatore table with it. The request
 * is queued asynchronously. An accepted answer clears the table, stores every returned counter and
 * publishes the server's message, while a failed call publishes the throwable's message.
 */
package app.sync;

import android.content.Context;

import app.rest.GeaApi;
import app.rest.RestClient;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Contatore;

import java.util.List;

import app.response.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class CounterDownloadSync extends SyncTask {

    public CounterDownloadSync(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        Call<ApiEnvelope<List<Contatore>>> call = RestClient.createService(context, GeaApi.class).getContatori();
        call.enqueue(new Callback<ApiEnvelope<List<Contatore>>>() {

            @Override
            public void onFailure(Call<ApiEnvelope<List<Contatore>>> call, Throwable throwable) {

                publish(new ErrorState(throwable.getMessage()));
            }

            @Override
            public void onResponse(Call<ApiEnvelope<List<Contatore>>> call, Response<ApiEnvelope<List<Contatore>>> result) {
                if (handleResponse(result)) {
                    // The table is cleared only once the answer is accepted, so counters that are
                    // missing from the answer do not stay and a rejected answer changes nothing.
                    CommonsDAO.clearTable(Contatore.class);
                    // True is passed as the second argument here, as the configuration and entity
                    // downloads also do.
                    CommonsDAO.createOrUpdate(result.body().data, true);

                    publish(new SuccessState(result.body().message));
                }
            }
        });
    }
}
