/*
 * Downloads messages and saves them over the local ones without clearing the table first, so
 * stored messages absent from the response remain. After a progress state the request is enqueued.
 * A failure publishes an error. An accepted response is adjusted per message, saved, and its
 * message published as success.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;

import java.util.List;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;
import app.response.ApiEnvelope;
import app.rest.GeaApi;
import app.rest.RestClient;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class MessagesDownloadTask extends SyncTask {

    public MessagesDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        GeaApi service = RestClient.createService(context, GeaApi.class);

        service.getMessaggi().enqueue(new Callback<ApiEnvelope<List<Messaggio>>>() {
            @Override
            public void onFailure(Call<ApiEnvelope<List<Messaggio>>> call, Throwable t) {
                publish(new ErrorState(t.getMessage()));
            }

            @Override
            public void onResponse(Call<ApiEnvelope<List<Messaggio>>> call, Response<ApiEnvelope<List<Messaggio>>> response) {
                if (handleResponse(response)) {

                    // flag_inviato is copied from flag_letto, so a message arriving with
                    // flag_letto true is stored with flag_inviato true as well.
                    for (Messaggio msg : response.body().data)
                        msg.flag_inviato = msg.flag_letto;

                    CommonsDAO.createOrUpdate(response.body().data);
                    publish(new SuccessState(response.body().message));
                }
            }
        });


    }
}
