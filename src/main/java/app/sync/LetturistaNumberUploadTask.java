/*
 * Uploads a new reader number by changing the shared AppState.Letturista in place and sending that
 * whole object to the server. The number is set before the request because the request body is the
 * object itself. A transport failure or a rejected response restores the old number and publishes
 * an error. An accepted response saves the reader locally and publishes the server message.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;

import app.core.AppState;
import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;
import app.response.ApiEnvelope;
import app.rest.GeaApi;
import app.rest.RestClient;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class LetturistaNumberUploadTask extends SyncTask {

    private int letturistaNumero;

    public LetturistaNumberUploadTask(Context context, String name, String tag, int letturistaNumero) {
        super(context, name, tag, TaskType.UPLOAD);
        this.letturistaNumero = letturistaNumero;
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        // Requires AppState.Letturista to be set, since it is read without a null check. The old
        // value is kept for both rollback paths.
        final int oldNumero = AppState.Letturista.letturista_numero;
        AppState.Letturista.letturista_numero = letturistaNumero;

        RestClient.createService(context, GeaApi.class)
            .replaceLetturista(AppState.Letturista.letturista_id, AppState.Letturista)
            .enqueue(new Callback<ApiEnvelope<Letturista>>() {
                @Override
                public void onFailure(Call<ApiEnvelope<Letturista>> call, Throwable t) {
                    AppState.Letturista.letturista_numero = oldNumero;
                    publish(new ErrorState(t.getMessage()));
                }

                @Override
                public void onResponse(Call<ApiEnvelope<Letturista>> call, Response<ApiEnvelope<Letturista>> response) {
                    if (handleResponse(response)) {
                        // Stored locally only once the server has accepted the change.
                        CommonsDAO.createOrUpdate(AppState.Letturista);
                        publish(new SuccessState(response.body().message));
                    } else {
                        AppState.Letturista.letturista_numero = oldNumero;
                        publish(new ErrorState(response.message()));
                    }
                }
            });

    }

}
