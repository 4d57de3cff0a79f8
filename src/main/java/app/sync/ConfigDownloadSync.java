/*
 * Replaces the stored configurations with the server's list and then rebuilds the configuration
 * cache. The request runs asynchronously. Once handleResponse accepts the answer, the old rows are
 * dropped, the new ones written, the cache reinitialised, and only then is success published. A
 * failed call publishes the throwable's message.
 */
package app.sync;

import android.content.Context;

import app.rest.GeaApi;
import app.rest.RestClient;
import app.reading.ConfigurationResolver;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Configurazione;

import java.util.List;

import app.response.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class ConfigDownloadSync extends SyncTask {

    public ConfigDownloadSync(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        Call<ApiEnvelope<List<Configurazione>>> call = RestClient.createService(context, GeaApi.class).getConfigurazioni();
        call.enqueue(new Callback<ApiEnvelope<List<Configurazione>>>() {

            @Override
            public void onFailure(Call<ApiEnvelope<List<Configurazione>>> call, Throwable throwable) {

                publish(new ErrorState(throwable.getMessage()));
            }

            @Override
            public void onResponse(Call<ApiEnvelope<List<Configurazione>>> call, Response<ApiEnvelope<List<Configurazione>>> result) {

                if (handleResponse(result)) {
                    // Dropping happens only after the answer is accepted, so a rejected answer
                    // leaves the old configurations in place.
                    CommonsDAO.dropConfigurazioni();
                    CommonsDAO.createOrUpdate(result.body().data, true);
                    // The cache is rebuilt after the write, so it reflects the newly stored rows.
                    ConfigurationResolver.initCache();
                    publish(new SuccessState(result.body().message));
                }
            }
        });
    }
}
