/*
 * Downloads the prese census configurations and saves each one through ActiveAndroid, matching
 * incoming rows to local ones by configurazione_id. A match is updated in place and a row with no
 * match is inserted. After all rows are saved, the server's message is published as success. Local
 * rows that the server did not return are left untouched.
 */
package app.sync;

import android.content.Context;

import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;

import java.util.List;

import app.core.StringUtils;
import app.rest.GeaApi;
import app.rest.RestClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.response.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class ConfigurazioneCensimentoPreseDownloadTask extends SyncTask {
    public ConfigurazioneCensimentoPreseDownloadTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {
        publish(new ProgressState());

        RestClient.createService(context, GeaApi.class)
                .getConfigurazioniCensimentoPrese()
                .enqueue(new Callback<ApiEnvelope<List<ConfigurazioneCensimentoPrese>>>(){
                    @Override
                    public void onFailure(Call<ApiEnvelope<List<ConfigurazioneCensimentoPrese>>> call, Throwable t) {
                        publish(new ErrorState(t.getMessage()));
                    }

                    @Override
                    public void onResponse(Call<ApiEnvelope<List<ConfigurazioneCensimentoPrese>>> call, Response<ApiEnvelope<List<ConfigurazioneCensimentoPrese>>> response) {
                        if (handleResponse(response)) {
                            ConfigurazioneCensimentoPrese e;
                            // Each row is handled one at a time with its own lookup and save. For
                            // example, three returned configurations cost three selects and three
                            // saves.
                            for (ConfigurazioneCensimentoPrese r : response.body().data) {
                                e = new Select()
                                        .from(ConfigurazioneCensimentoPrese.class)
                                        .where("configurazione_id = ?", r.configurazione_id)
                                        .executeSingle();

                                // reuse the existing row id so save() updates instead of inserting
                                if (e != null)
                                    StringUtils.setFieldValue(r, "mId", e.getId());

                                // A row whose configurazione_id had no local match keeps its fresh
                                // id, so save inserts it as a new record.
                                r.save();
                            }

                            publish(new SuccessState(response.body().message));
                        }
                    }
                });
    }
}
