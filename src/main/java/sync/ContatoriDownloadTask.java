package sync;

import android.content.Context;

import app.rest.GeaApi;
import app.rest.RestClient;

import hc.a0_2;
import hc.b_2;
import hc.d_2;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Contatore;

import java.util.List;

import api.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

/**
 * Replaces all local counters with the list downloaded from the server.
 */
public class ContatoriDownloadTask extends SyncTask {

    public ContatoriDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute2() {

        publish(new ProgressState());

        b_2<ApiEnvelope<List<Contatore>>> call = RestClient.createService(context, GeaApi.class).getContatori();
        call.l0(new d_2<ApiEnvelope<List<Contatore>>>() {

            @Override
            public void a(b_2<ApiEnvelope<List<Contatore>>> call, Throwable throwable) {

                publish(new ErrorState(throwable.getMessage()));
            }

            @Override
            public void b(b_2<ApiEnvelope<List<Contatore>>> call, a0_2<ApiEnvelope<List<Contatore>>> result) {
                if (handleResponse(result)) {
                    // The table is cleared before the insert so the local set matches the server
                    // exactly; when the response is rejected the old rows are kept.
                    CommonsDAO.clearTable(Contatore.class);
                    CommonsDAO.createOrUpdate(result.a().data, true);

                    publish(new SuccessState(result.a().message));
                }
            }
        });
    }
}
