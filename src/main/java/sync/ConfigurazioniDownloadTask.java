package sync;

import android.content.Context;

import app.rest.GeaApi;
import app.rest.RestClient;
import app.reading.ConfigurationResolver;

import hc.a0_2;
import hc.b_2;
import hc.d_2;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Configurazione;

import java.util.List;

import api.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

/**
 * Replaces the local configuration table with the server's list and then rebuilds the resolver
 * cache.
 */
public class ConfigurazioniDownloadTask extends SyncTask {

    public ConfigurazioniDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute2() {

        publish(new ProgressState());

        b_2<ApiEnvelope<List<Configurazione>>> call = RestClient.createService(context, GeaApi.class).getConfigurazioni();
        call.l0(new d_2<ApiEnvelope<List<Configurazione>>>() {

            @Override
            public void a(b_2<ApiEnvelope<List<Configurazione>>> call, Throwable throwable) {

                publish(new ErrorState(throwable.getMessage()));
            }

            @Override
            public void b(b_2<ApiEnvelope<List<Configurazione>>> call, a0_2<ApiEnvelope<List<Configurazione>>> result) {

                if (handleResponse(result)) {
                    // Old rows are dropped before the insert, so entries removed on the server
                    // disappear locally too.
                    CommonsDAO.dropConfigurazioni();
                    CommonsDAO.createOrUpdate(result.a().data, true);
                    // The cache is rebuilt only after the new rows are stored, so it reads the
                    // fresh data.
                    ConfigurationResolver.initCache();
                    publish(new SuccessState(result.a().message));
                }
            }
        });
    }
}
