package sync;

import android.content.Context;

import app.rest.GeaApi;
import app.rest.RestClient;

import hc.a0_2;
import hc.b_2;
import hc.d_2;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Diagnostica;

import java.util.List;

import api.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

/**
 * Replaces the local diagnostics table with the server's list.
 */
public class DiagnosticaDownloadTask extends SyncTask {

    public DiagnosticaDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute2() {

        publish(new ProgressState());

        b_2<ApiEnvelope<List<Diagnostica>>> call = RestClient.createService(context, GeaApi.class).getDiagnostica();
        call.l0(new d_2<ApiEnvelope<List<Diagnostica>>>() {

            @Override
            public void a(b_2<ApiEnvelope<List<Diagnostica>>> call, Throwable throwable) {

                publish(new ErrorState(throwable.getMessage()));
            }

            @Override
            public void b(b_2<ApiEnvelope<List<Diagnostica>>> call, a0_2<ApiEnvelope<List<Diagnostica>>> result) {
                if (handleResponse(result)) {
                    // The table is cleared first, so the stored set equals the response. The false
                    // flag passed to createOrUpdate differs from the other download tasks, which
                    // pass true.
                    CommonsDAO.clearTable(Diagnostica.class);
                    CommonsDAO.createOrUpdate(result.a().data, false);

                    publish(new SuccessState(result.a().message));
                }
            }
        });
    }
}
