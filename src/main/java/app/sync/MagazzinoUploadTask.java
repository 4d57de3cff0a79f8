/*
 * Uploads the local Magazzino rows that carry a stato, then deletes the rows the server
 * acknowledges. The rows are read synchronously in execute and then sent in one asynchronous
 * request. The server replies with a list of integer ids, and only those ids are removed locally
 * before success is published.
 */
package app.sync;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Magazzino;

import java.util.List;

import app.rest.GeaApi;
import app.rest.RestClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.response.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class MagazzinoUploadTask extends SyncTask {
    public MagazzinoUploadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.UPLOAD);
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        // In SQL, a row whose stato is NULL also fails the != comparison, so only rows with a
        // non-empty stato are sent.
        List<Magazzino> tmp = new Select()
                .from(Magazzino.class)
                .where("stato != ''")
                .execute();

        RestClient.createService(context, GeaApi.class)
                .updateMagazzinoStato(tmp)
                .enqueue(new Callback<ApiEnvelope<List<Integer>>>() {
                    @Override
                    public void onFailure(Call<ApiEnvelope<List<Integer>>> call, Throwable t) {
                        publish(new ErrorState(t.getMessage()));
                    }

                    @Override
                    public void onResponse(Call<ApiEnvelope<List<Integer>>> call, Response<ApiEnvelope<List<Integer>>> response) {
                        if (handleResponse(response)) {
                            // The acknowledged ids are joined into an IN list, with a comma only
                            // between items. For example, a reply of [4, 7, 9] gives "magazzino_id
                            // IN (4,7,9)".
                            StringBuilder where = new StringBuilder("magazzino_id IN (");
                            for (int i = 0; i < response.body().data.size(); i++) {
                                where.append(response.body().data.get(i));
                                if (i < response.body().data.size() - 1)
                                    where.append(",");
                            }
                            where.append(")");

                            // Only the confirmed ids are deleted. A row that was sent but is
                            // missing from the reply stays local and is sent again on the next
                            // upload.
                            new Delete()
                                    .from(Magazzino.class)
                                    .where(where.toString())
                                    .execute();

                            publish(new SuccessState(response.body().message));
                        }
                    }
                });
    }
}
