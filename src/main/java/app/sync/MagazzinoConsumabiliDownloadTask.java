/*
 * Replaces every local MagazzinoConsumabili row with the list the server returns, setting each
 * item's remaining quantity to its full quantity. Progress is published before the asynchronous
 * request, and the callback publishes the server message or the failure text.
 */
package app.sync;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.entities.MagazzinoConsumabili;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.rest.GeaApi;
import app.rest.RestClient;
import app.response.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class MagazzinoConsumabiliDownloadTask extends SyncTask {

    public MagazzinoConsumabiliDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        GeaApi service = RestClient.createService(context, GeaApi.class);
        service.getMagazzinoConsumabili().enqueue(new Callback<ApiEnvelope<List<MagazzinoConsumabili>>>() {
            @Override
            public void onResponse(Call<ApiEnvelope<List<MagazzinoConsumabili>>> apiCall, Response<ApiEnvelope<List<MagazzinoConsumabili>>> response) {
                // The delete runs only after an accepted response, so a failed or rejected request
                // leaves the existing rows in place.
                if (handleResponse(response)) {
                    // elimino tutti i consumabili del magazzino dal DB e riparto con i dati aggiornati
                    new Delete().from(MagazzinoConsumabili.class).execute();

                    // Each row is saved one by one with quantita_residua copied from quantita, so
                    // a downloaded item with quantita 5 is stored with quantita_residua 5.
                    for (MagazzinoConsumabili mc : response.body().data) {
                        mc.quantita_residua = mc.quantita;
                        mc.save();
                    }
                    publish(new SuccessState(response.body().message));
                }
            }

            @Override
            public void onFailure(Call<ApiEnvelope<List<MagazzinoConsumabili>>> apiCall, Throwable t) {
                publish(new ErrorState(t.getMessage()));
            }
        });
    }
}
