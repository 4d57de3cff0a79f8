package sync;

import android.content.Context;

import app.rest.GeaApi;
import app.rest.RestClient;

import hc.a0_2;
import hc.b_2;
import hc.d_2;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Fascetta;

import java.util.List;

import api.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

/**
 * Replaces the local table with the downloaded list, using the dedicated insert.
 */
public class FascetteDownloadTask extends SyncTask {


    public FascetteDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute2() {

        publish(new ProgressState());

        b_2<ApiEnvelope<List<Fascetta>>> call = RestClient.createService(context, GeaApi.class).getFascette();
        call.l0(new d_2<ApiEnvelope<List<Fascetta>>>() {

            @Override
            public void a(b_2<ApiEnvelope<List<Fascetta>>> call, Throwable throwable) {

                publish(new ErrorState(throwable.getMessage()));
            }

            @Override
            public void b(b_2<ApiEnvelope<List<Fascetta>>> call, a0_2<ApiEnvelope<List<Fascetta>>> result) {

                if (handleResponse(result)) {
                    // The table is cleared before the bulk insert so the result matches the
                    // server; when the response is rejected nothing is changed.
                    CommonsDAO.clearTable(Fascetta.class);
                    CommonsDAO.insertFascette(result.a().data);
                    publish(new SuccessState(result.a().message));
                }
            }
        });
    }
}
