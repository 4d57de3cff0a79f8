package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.entities.Letturista;

import app.core.AppState;
import hc.a0_2;
import hc.b_2;
import hc.d_2;
import model.ApiEnvelope;
import app.rest.GeaApi;
import app.rest.RestClient;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

/**
 * Uploads a new meter reader number, restoring the previous one in memory if the server does not
 * accept it.
 */
public class LetturistaNumberUploadTask extends SyncTask {

    private int letturistaNumero;

    public LetturistaNumberUploadTask(Context context, String name, String tag, int letturistaNumero) {
        super(context, name, tag, TaskType.UPLOAD);
        this.letturistaNumero = letturistaNumero;
    }

    @Override
    public void execute2() {

        publish(new ProgressState());

        // Kept so the in-memory number can be rolled back; the change is saved locally only after
        // a successful response.
        final int oldNumero = AppState.meterReader.letturista_numero;
        AppState.meterReader.letturista_numero = letturistaNumero;

        RestClient.createService(context, GeaApi.class)
            .replaceLetturista(AppState.meterReader.letturista_id, AppState.meterReader)
            .l0(new d_2<ApiEnvelope<Letturista>>() {
                @Override
                public void a(b_2<ApiEnvelope<Letturista>> call, Throwable t) {
                    AppState.meterReader.letturista_numero = oldNumero;
                    publish(new ErrorState(t.getMessage()));
                }

                @Override
                public void b(b_2<ApiEnvelope<Letturista>> call, a0_2<ApiEnvelope<Letturista>> response) {
                    if (handleResponse(response)) {
                        AppState.meterReader.save();
                        publish(new SuccessState(response.a().message));
                    } else {
                        AppState.meterReader.letturista_numero = oldNumero;
                        publish(new ErrorState(response.f()));
                    }
                }
            });

    }

}
