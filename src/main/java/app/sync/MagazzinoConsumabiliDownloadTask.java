package app.sync;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.entities.MagazzinoConsumabili;

import java.util.List;

import app.http.ApiCall;
import app.http.ApiCallback;
import app.http.ApiResponse;
import app.rest.GeaApi;
import app.rest.RestClient;
import app.rest.model.ApiEnvelope;
import app.sync.state.ErrorState;
import app.sync.state.ProgressState;
import app.sync.state.SuccessState;

/**
 * Replaces the whole local consumables stock with the server's list.
 */
public class MagazzinoConsumabiliDownloadTask extends SyncTask {

    public MagazzinoConsumabiliDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute2() {
        publish(new ProgressState());

        GeaApi service = RestClient.createService(context, GeaApi.class);
        service.getMagazzinoConsumabili().enqueue(new ApiCallback<ApiEnvelope<List<MagazzinoConsumabili>>>() {
            @Override
            public void onResponse(ApiCall<ApiEnvelope<List<MagazzinoConsumabili>>> apiCall, ApiResponse<ApiEnvelope<List<MagazzinoConsumabili>>> response) {
                if (handleResponse(response)) {
                    // elimino tutti i consumabili del magazzino dal DB e riparto con i dati aggiornati
                    new Delete().from(MagazzinoConsumabili.class).execute();

                    for (MagazzinoConsumabili mc : response.getBody().data) {
                        // Residual quantity restarts from the full quantity because previous local
                        // consumption was dropped with the delete.
                        mc.quantita_residua = mc.quantita;
                        mc.save();
                    }
                    publish(new SuccessState(response.getBody().message));
                }
            }

            @Override
            public void onFailure(ApiCall<ApiEnvelope<List<MagazzinoConsumabili>>> apiCall, Throwable t) {
                publish(new ErrorState(t.getMessage()));
            }
        });
    }
}
