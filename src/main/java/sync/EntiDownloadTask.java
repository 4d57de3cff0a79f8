package sync;

import android.content.Context;

import app.rest.GeaApi;
import app.rest.RestClient;

import hc.a0_2;
import hc.b_2;
import hc.d_2;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Ente;

import java.util.List;

import api.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

/**
 * Merges the downloaded entities into the local table without clearing it first, so rows the
 * server no longer returns are kept.
 */
public class EntiDownloadTask extends SyncTask {


    public EntiDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute2() {

        publish(new ProgressState());

        b_2<ApiEnvelope<List<Ente>>> call = RestClient.createService(context, GeaApi.class).getEnti();
        call.l0(new d_2<ApiEnvelope<List<Ente>>>() {

            @Override
            public void a(b_2<ApiEnvelope<List<Ente>>> call, Throwable throwable) {

                publish(new ErrorState(throwable.getMessage()));
            }

            @Override
            public void b(b_2<ApiEnvelope<List<Ente>>> call, a0_2<ApiEnvelope<List<Ente>>> result) {

                if (handleResponse(result)) {
                    // Local rows are kept when the response is rejected, since nothing is written
                    // in that case.
                    CommonsDAO.createOrUpdate(result.a().data, true);
                    publish(new SuccessState(result.a().message));
                }
            }
        });

    }
}
