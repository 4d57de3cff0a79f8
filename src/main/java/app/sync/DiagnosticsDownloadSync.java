/*
 * Downloads the diagnostics list and replaces the local Diagnostica table with it. The call is
 * asynchronous. An accepted answer empties the table and stores the returned rows before success
 * is published, and a failed call publishes the throwable's message.
 */
package app.sync;

import android.content.Context;

import app.rest.GeaApi;
import app.rest.RestClient;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Diagnostica;

import java.util.List;

import app.response.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class DiagnosticsDownloadSync extends SyncTask {

    public DiagnosticsDownloadSync(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        Call<ApiEnvelope<List<Diagnostica>>> call = RestClient.createService(context, GeaApi.class).getDiagnostiche();
        call.enqueue(new Callback<ApiEnvelope<List<Diagnostica>>>() {

            @Override
            public void onFailure(Call<ApiEnvelope<List<Diagnostica>>> call, Throwable throwable) {

                publish(new ErrorState(throwable.getMessage()));
            }

            @Override
            public void onResponse(Call<ApiEnvelope<List<Diagnostica>>> call, Response<ApiEnvelope<List<Diagnostica>>> result) {
                if (handleResponse(result)) {
                    // Clearing waits until handleResponse accepts the answer, so a rejected one
                    // leaves the old diagnostics untouched.
                    CommonsDAO.clearTable(Diagnostica.class);
                    // False is passed as the second argument here, where the counter and
                    // configuration downloads pass true.
                    CommonsDAO.createOrUpdate(result.body().data, false);

                    publish(new SuccessState(result.body().message));
                }
            }
        });
    }
}
