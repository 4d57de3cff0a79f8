package sync;

import android.content.Context;

import app.rest.GeaApi;
import app.rest.RestClient;

import hc.a0_2;
import hc.b_2;
import hc.d_2;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Form;

import java.util.List;

import api.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

/**
 * Replaces all local forms with the downloaded list.
 */
public class FormsDownloadTask extends SyncTask {


    public FormsDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute2() {

        publish(new ProgressState());

        b_2<ApiEnvelope<List<Form>>> call = RestClient.createService(context, GeaApi.class).getForms();
        call.l0(new d_2<ApiEnvelope<List<Form>>>() {

            @Override
            public void a(b_2<ApiEnvelope<List<Form>>> call, Throwable throwable) {

                publish(new ErrorState(throwable.getMessage()));
            }

            @Override
            public void b(b_2<ApiEnvelope<List<Form>>> call, a0_2<ApiEnvelope<List<Form>>> result) {

                if (handleResponse(result)) {
                    // The table is cleared first, then every form is saved one by one; when the
                    // response is rejected the old forms are kept.
                    CommonsDAO.clearTable(Form.class);
                    
                    for(Form f : result.a().data) {
                        f.save();
                    }
                    publish(new SuccessState(result.a().message));
                }
            }
        });
    }
}
