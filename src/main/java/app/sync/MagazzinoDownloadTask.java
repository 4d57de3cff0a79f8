/*
 * Merges the server's Magazzino list into the local table. Local rows whose stato is an empty
 * string are deleted first, then each downloaded row is saved only if no local row has its
 * magazzino_id. Local rows with a non-empty stato are kept as they are and are not replaced by the
 * server copy.
 */
package app.sync;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Magazzino;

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

public class MagazzinoDownloadTask extends SyncTask {
    public MagazzinoDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        GeaApi service = RestClient.createService(context, GeaApi.class);
        service.getMagazzino().enqueue(new Callback<ApiEnvelope<List<Magazzino>>>() {
            @Override
            public void onResponse(Call<ApiEnvelope<List<Magazzino>>> apiCall, Response<ApiEnvelope<List<Magazzino>>> response) {
                if (handleResponse(response)) {
                    // elimino dal DB gli oggetti del magazzino con stato vuoto e salvo quelli non ancora presenti
                    new Delete().from(Magazzino.class).where("stato = ''").execute();

                    for (Magazzino mc : response.body().data) {
                        // Existing ids are skipped, not updated. A row with magazzino_id 12 that
                        // is still present locally keeps its local fields. A row deleted just
                        // above for an empty stato fails this check and is saved again from the
                        // server data.
                        if (!new Select().from(Magazzino.class).where("magazzino_id = ?", mc.magazzino_id).exists())
                            mc.save();
                    }
                    // The message from the server body is passed on unchanged as the success text.
                    publish(new SuccessState(response.body().message));
                }
            }

            @Override
            public void onFailure(Call<ApiEnvelope<List<Magazzino>>> apiCall, Throwable t) {
                publish(new ErrorState(t.getMessage()));
            }
        });
    }
}
