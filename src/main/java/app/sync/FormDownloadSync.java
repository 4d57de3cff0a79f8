/*
 * Downloads the form list and replaces the local Form table with it. The call is asynchronous. An
 * accepted answer clears the table, saves each returned form one by one and publishes the server's
 * message, while a failed call publishes the throwable's message.
 */
package app.sync;

import android.content.Context;

import app.rest.GeaApi;
import app.rest.RestClient;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Form;

import java.util.List;

import app.response.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class FormDownloadSync extends SyncTask {


    public FormDownloadSync(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        Call<ApiEnvelope<List<Form>>> call = RestClient.createService(context, GeaApi.class).getForm();
        call.enqueue(new Callback<ApiEnvelope<List<Form>>>() {

            @Override
            public void onFailure(Call<ApiEnvelope<List<Form>>> call, Throwable throwable) {

                publish(new ErrorState(throwable.getMessage()));
            }

            @Override
            public void onResponse(Call<ApiEnvelope<List<Form>>> call, Response<ApiEnvelope<List<Form>>> result) {

                if (handleResponse(result)) {
                    // Clearing happens only after the answer is accepted, so a rejected answer
                    // keeps the current forms.
                    CommonsDAO.clearTable(Form.class);
                    
                    // Each form is saved on its own, so an empty list leaves the table empty.
                    for(Form f : result.body().data) {
                        f.save();
                    }
                    publish(new SuccessState(result.body().message));
                }
            }
        });
    }
}
