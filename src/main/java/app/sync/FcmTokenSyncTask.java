/*
 * Pushes the stored FCM token onto the current reader and then removes locally the readings the
 * server reports as cancelled. The request goes out only when three things hold: a token is
 * stored, AppState.Letturista exists and the pref_first_activation flag is true. Otherwise it
 * publishes a no-data success without any network call. The constructor flag picks one of two
 * endpoints whose callbacks are identical. Each callback publishes an error, a 404 warning, or
 * success after deleting the listed readings that exist locally.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.smat.R;

import java.util.List;

import app.core.AppState;
import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;
import it.fenletec.gea5.rest.entities.AbortedReadingsResponse;
import app.response.ApiEnvelope;
import app.prefs.EncryptedPreferences;
import app.rest.GeaApi;
import app.rest.RestClient;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;
import state.WarningState;

public class FcmTokenSyncTask extends SyncTask {



        /**
         * true selects getLettureAnnullatiAll and false selects getLettureAnnullati; response
         * handling is the same either way.
         */
        private boolean abortedReadingsOnly;


    public FcmTokenSyncTask(Context context, String name, String tag, boolean abortedReadingsOnly) {
        super(context, name, tag, TaskType.DOWNLOAD);
        this.abortedReadingsOnly = abortedReadingsOnly;
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        // Two encrypted stores are used: the one named by R.string.preference_gea holds the token,
        // and the package-named one holds the activation flag.
        EncryptedPreferences encPrefs = new EncryptedPreferences(context, context.getString(R.string.preference_gea));
        if(encPrefs.contains("fcmToken")){
            EncryptedPreferences prefs = new EncryptedPreferences(context, context.getPackageName() + "_preferences_crypt");
            // A missing flag defaults to false, which skips the sync and leads to the no-data
            // success below.
            boolean dopoCrash = prefs.getBoolean("pref_first_activation", false);

            if (AppState.Letturista != null && dopoCrash){
                final String token=encPrefs.getString("fcmToken", "");
                // The token is written and saved on the reader before the request, so it stays
                // stored even if the request fails.
                AppState.Letturista.fcm_token = token;
                AppState.Letturista.save();

                LogService.enqueueLog(context,"TRASMISSIONE","FCMTOEN TASK token: [redacted]");

                // Uses the logging variant of the service factory, unlike the other tasks in this
                // package.
                GeaApi service = RestClient.createServiceWithLogging(context, GeaApi.class);

                if (abortedReadingsOnly){
                    service.getLettureAnnullatiAll().enqueue(new Callback<ApiEnvelope<AbortedReadingsResponse>>() {
                    @Override
                    public void onFailure(Call<ApiEnvelope<AbortedReadingsResponse>> call, Throwable t) {
                        LogService.enqueueLog(context,"TRASMISSIONE","GET ABORTED READING TASK FAILURE "+t.getMessage());

                        // When there is a wrapped cause, its message replaces the outer one in the
                        // published error.
                        String msg = t.getMessage();
                        if(t.getCause()!=null){
                            msg = t.getCause().getMessage();
                        }
                        publish(new ErrorState(msg));

                    }

                    @Override
                    public void onResponse(Call<ApiEnvelope<AbortedReadingsResponse>> call, Response<ApiEnvelope<AbortedReadingsResponse>> response) {
                        LogService.enqueueLog(context,"TRASMISSIONE","GET ABORTED READING TASK RESPONDED "+response.isSuccessful());
                        // Diagnostic output only; it runs before, and apart from, the 404 check.
                        if(response.isSuccessful() && response.body() != null && response.body().data != null
                                && response.body().data.ids != null) {
                            ApiEnvelope<AbortedReadingsResponse> apiEnvelope = response.body();
                            System.out.println(apiEnvelope.data.ids.toArray().toString());
                        }
                        // A 404 means the endpoint is taken as not enabled and produces a warning
                        // rather than an error.
                        if(response.code()!=404) {
                            if (handleResponse(response)) {
                                // handleResponse accepting the response does not promise a body
                                // with ids, so this guard publishes an error and returns before
                                // the list is read.
                                if (response.body() == null || response.body().data == null
                                        || response.body().data.ids == null) {
                                    publish(new ErrorState(response.message()));
                                    return;
                                }

                                //DELETE ITEMS IN LIST
                                System.out.println(response.body().data);
                                List<Integer> listIds = response.body().data.ids;

                                // Each id is first looked up locally. Only found readings go to
                                // deleteReadingAnn; missing ones are just logged. An empty list
                                // deletes nothing and still ends in success.
                                for (int id : listIds) {
                                    Lettura lettura = ReadingsDAO.getLetturaById(id);
                                    if (lettura != null) {
                                        Log.i("TEST LETTURA", String.valueOf(lettura.lettura_id));
                                        ReadingsDAO.deleteReadingAnn(id) ;

                                    } else {
                                        Log.i("TEST LETTURA", "lettura id " + id + " not found");
                                    }

                                }
                                // Success is published after the loop, whatever the number of
                                // deletions.
                                publish(new SuccessState("Nessun errore"));
                            }
                        }else{
                            publish(new WarningState("API non abilitata"));
                        }

                    }
                });}else{
                    // Mirrors the branch above in full; only the endpoint differs.
                    service.getLettureAnnullati().enqueue(new Callback<ApiEnvelope<AbortedReadingsResponse>>() {
                        @Override
                        public void onFailure(Call<ApiEnvelope<AbortedReadingsResponse>> call, Throwable t) {
                            LogService.enqueueLog(context,"TRASMISSIONE","GET ABORTED READING TASK FAILURE "+t.getMessage());

                            String msg = t.getMessage();
                            if(t.getCause()!=null){
                                msg = t.getCause().getMessage();
                            }
                            publish(new ErrorState(msg));

                        }

                        @Override
                        public void onResponse(Call<ApiEnvelope<AbortedReadingsResponse>> call, Response<ApiEnvelope<AbortedReadingsResponse>> response) {
                            LogService.enqueueLog(context,"TRASMISSIONE","GET ABORTED READING TASK RESPONDED "+response.isSuccessful());
                            if(response.isSuccessful() && response.body() != null && response.body().data != null
                                    && response.body().data.ids != null) {
                                ApiEnvelope<AbortedReadingsResponse> apiEnvelope = response.body();
                                System.out.println(apiEnvelope.data.ids.toArray().toString());
                            }
                            if(response.code()!=404) {
                                if (handleResponse(response)) {
                                    if (response.body() == null || response.body().data == null
                                            || response.body().data.ids == null) {
                                        publish(new ErrorState(response.message()));
                                        return;
                                    }

                                    //DELETE ITEMS IN LIST
                                    System.out.println(response.body().data);
                                    List<Integer> listIds = response.body().data.ids;

                                    for (int id : listIds) {
                                        Lettura lettura = ReadingsDAO.getLetturaById(id);
                                        if (lettura != null) {
                                            Log.i("TEST LETTURA", String.valueOf(lettura.lettura_id));
                                            ReadingsDAO.deleteReadingAnn(id) ;

                                        } else {
                                            Log.i("TEST LETTURA", "lettura id " + id + " not found");
                                        }

                                    }

                                    publish(new SuccessState("Nessun errore"));
                                }
                            }else{
                                publish(new WarningState("API non abilitata"));
                            }

                        }
                    });
                }

            } else {
                // Reached when there is no current reader or the activation flag is false.
                publish(new SuccessState("Nessun dato da sincronizzare."));
            }

        }else{
            // Reached when no FCM token is stored.
            publish(new SuccessState("Nessun dato da sincronizzare."));
        }
    }
}
