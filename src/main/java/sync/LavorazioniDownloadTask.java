package sync;

import android.content.Context;

import app.rest.GeaApi;
import app.rest.RestClient;

import hc.a0_2;
import hc.b_2;
import hc.d_2;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Lavorazione;

import java.util.List;

import api.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

/**
 * Merges the downloaded list into the local table without clearing it, so local rows missing from
 * the response are kept.
 */
public class LavorazioniDownloadTask extends SyncTask {


    public LavorazioniDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute2() {

        publish(new ProgressState());

        b_2<ApiEnvelope<List<Lavorazione>>> call = RestClient.createService(context, GeaApi.class).getLavorazioni();
        call.l0(new d_2<ApiEnvelope<List<Lavorazione>>>() {

            @Override
            public void a(b_2<ApiEnvelope<List<Lavorazione>>> call, Throwable throwable) {

                publish(new ErrorState(throwable.getMessage()));
            }

            @Override
            public void b(b_2<ApiEnvelope<List<Lavorazione>>> call, a0_2<ApiEnvelope<List<Lavorazione>>> result) {

                if (handleResponse(result)) {
                    // Writing happens only when handleResponse accepts the response; otherwise the
                    // local data is left as it is.
                    CommonsDAO.createOrUpdate(result.a().data, true);
                    publish(new SuccessState(result.a().message));
                }
            }
        });
    }
}
