package app.sync;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;
import app.response.ApiEnvelope;
import app.rest.ChainRunner;
import app.rest.GeaApi;
import app.rest.RestClient;
import state.CountProgressState;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;
import state.TaskState;

/**
 * Counts the server's points, then clears unmodified delivery points and downloads them in pages
 * of 100 through a chain of subtasks.
 */
public class PuntiErogazioneSyncTask extends SyncTask implements ChainRunner.ChainListener {

    public PuntiErogazioneSyncTask(Context context, String name, String tag) {
        super(context, name, tag, TaskType.DOWNLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        GeaApi service = RestClient.createService(context, GeaApi.class);

        service.countPuntiPresa().enqueue(new Callback<ApiEnvelope<Integer>>() {
            @Override
            public void onFailure(Call<ApiEnvelope<Integer>> call, Throwable t) {
                publish(new ErrorState(t.getMessage()));
            }

            @Override
            public void onResponse(Call<ApiEnvelope<Integer>> call, Response<ApiEnvelope<Integer>> response) {
                if (handleResponse(response)) {

                    // elimino i punti presa non modificati e le relative erogazioni
                    new Delete().from(PuntoErogazione.class).where("punto_presa_id IN " +
                        "(SELECT punto_presa_id FROM punti_presa WHERE modificato = ?)", false).execute();
                    new Delete().from(PuntoPresa.class).where("modificato = ?", false).execute();

                    // non ci sono pdp da scaricare
                    if (response.body().data == 0) {
                        publish(new SuccessState("Nessun dato da sincronizzare."));
                        return;
                    }

                    // creo le chiamate per ogni blocco di 100 dati a partire dall'offset
                    List<SyncTask> syncTasks = new ArrayList<>();
                    // Example: a count of 250 gives offsets 0, 100 and 200, which makes three page
                    // tasks.
                    int page = 100;
                    for (int offset = 0; offset < response.body().data; offset += page)
                        syncTasks.add(new PuntiPresaPageTask(context, "punti-presa-download-" + offset, offset));
                    // pubblica il numero di blocchi da scaricare
                    publish(new CountProgressState(syncTasks.size()));
                    // avvia l'esecuzione delle chiamate
                    new ChainRunner(syncTasks, PuntiErogazioneSyncTask.this).start();
                }
            }
        });
    }

    /* ricezione update delle task concatenate */
    @Override
    public void onEvent(SyncTask syncTask, TaskState syncState) {

        // aggiorna lo stato della task padre con i risultati correnti delle singole pages
        CountProgressState state = (CountProgressState) getResult();
        // Assumes the current result is the CountProgressState published before the chain started.
        state.addResult(syncState);

        // esegui l'update solo se tutte le chiamate sono state processate
        if (state.getCompletedCount() == state.getTotalCount()) {
            // controllla se sono stati generati errori
            StringBuilder msgs = new StringBuilder();
            for (TaskState ts : state.getResults()) {
                if (ts instanceof ErrorState) {
                    msgs.append(((ErrorState) ts).getMessage());
                    msgs.append("\n");
                }
            }

            // emetti il messaggio finale (success oppure error)
            publish(msgs.length() == 0
                ? new SuccessState("Operazione eseguita con successo!")
                : new ErrorState(msgs.toString()));
        } else
            // emetti lo stato corrente
            publish(state);
    }

    /* singoli tasks di una tranche di dati da scaricare */
    private class PuntiPresaPageTask extends SyncTask {

        private int offset;

        private PuntiPresaPageTask(Context context, String s, int offset) {
            super(context, s, null, TaskType.DOWNLOAD);
            this.offset = offset;
        }

        @Override
        public void execute() {
            RestClient.createService(context, GeaApi.class)
                .getPuntiPresa(100, offset)
                .enqueue(new Callback<ApiEnvelope<List<PuntoPresa>>>() {
                    @Override
                    public void onFailure(Call<ApiEnvelope<List<PuntoPresa>>> call, Throwable t) {
                        publish(new ErrorState(t.getMessage()));
                    }

                    @Override
                    public void onResponse(Call<ApiEnvelope<List<PuntoPresa>>> call, Response<ApiEnvelope<List<PuntoPresa>>> response) {
                        if (handleResponse(response)) {
                            CommonsDAO.createOrUpdatePuntiPresa(response.body().data);
                            publish(new SuccessState(response.body().message));
                        }
                    }
                });
        }

    }

}
