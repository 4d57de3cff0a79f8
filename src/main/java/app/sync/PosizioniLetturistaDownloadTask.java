/*
 * Sends every cached reader position to the server and then removes from the cache the positions
 * the server returns. The cache is read once before the request is enqueued. A failure publishes
 * an error and leaves the cache untouched. On acceptance, each returned position deletes the
 * matching cached rows, and the server message is published.
 */
package app.sync;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.PosizioneLetturista;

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

public class PosizioniLetturistaDownloadTask extends SyncTask {

    public PosizioniLetturistaDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        // Positions cached after this query are not sent with this request.
        final List<PosizioneLetturista> posizioniLetturisti = new Select().from(PosizioneLetturista.class).execute();

        GeaApi service = RestClient.createService(context, GeaApi.class);

        service.postPosizioniLetturisti(posizioniLetturisti)
            .enqueue(new Callback<ApiEnvelope<List<PosizioneLetturista>>>() {
                @Override
                public void onFailure(Call<ApiEnvelope<List<PosizioneLetturista>>> call, Throwable t) {
                    publish(new ErrorState(t.getMessage()));
                }

                @Override
                public void onResponse(Call<ApiEnvelope<List<PosizioneLetturista>>> call, Response<ApiEnvelope<List<PosizioneLetturista>>> response) {
                    // Matching is by whole seconds, because both sides are divided by 1000 and
                    // passed through DATETIME. For example, 1000500 ms and 1000900 ms both become
                    // second 1000, so a returned position deletes every cached row in that same
                    // second.
                    if (handleResponse(response)) {
                        // elimina le posizioni dalla cache in base alla data ora
                        for(PosizioneLetturista p : response.body().data)
                            new Delete().from(PosizioneLetturista.class).where("DATETIME(dataoraposizione/1000, 'unixepoch') = DATETIME(?/1000, 'unixepoch')", p.dataoraposizione.getTime()).execute();
                        publish(new SuccessState(response.body().message));
                    }
                }
            });

    }

}
