/*
 * Sends the stored push token to the server on the current meter reader's record, then stores the
 * server's copy. Three conditions must all hold: the app's encrypted preferences contain a token,
 * a second encrypted file named after the package has its first-activation flag set, and
 * AppState.Letturista is loaded. Otherwise a nothing-to-sync success is published. The token is
 * saved on AppState.Letturista locally before the update request, and on success the returned
 * record replaces both the stored row and AppState.Letturista.
 */
package app.sync;

import android.content.Context;

import app.core.AppState;
import app.rest.GeaApi;
import app.rest.RestClient;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.smat.R;

import app.response.ApiEnvelope;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

import app.prefs.EncryptedPreferences;

public class FcmTokenUploadSync extends SyncTask {


    public FcmTokenUploadSync(Context context, String name, String tag) {
        super(context, name, tag, TaskType.UPLOAD);
    }

    @Override
    public void execute() {

        publish(new ProgressState());

        // A local copy that the callbacks below use for logging.
        Context context = this.context;
        EncryptedPreferences prefs = new EncryptedPreferences(context, context.getString(R.string.preference_gea));

        // The flag defaults to false, so a missing first-activation entry skips the upload just
        // like a missing token.
        if (prefs.contains("fcmToken") && new EncryptedPreferences(this.context, this.context.getPackageName() + "_preferences_crypt")
                .getBoolean("pref_first_activation", false) && AppState.Letturista != null) {

            // The "" default applies only if the entry disappears between the contains check and
            // this read.
            AppState.Letturista.fcm_token = prefs.getString("fcmToken", "");

            AppState.Letturista.save();

            // The log line masks the token itself.
            LogService.enqueueLog(this.context, "TRASMISSIONE", "FCMTOEN TASK token: ***");
            // This task alone builds its service with the logging variant.
            GeaApi api = RestClient.createServiceWithLogging(this.context, GeaApi.class);
            Call<ApiEnvelope<Letturista>> call = api.updateLetturista(AppState.Letturista.letturista_id, AppState.Letturista);
            call.enqueue(new Callback<ApiEnvelope<Letturista>>() {
                @Override
                public void onFailure(Call<ApiEnvelope<Letturista>> call, Throwable throwable) {
                    LogService.enqueueLog(context, "TRASMISSIONE", "FCMTOEN TASK FAILURE "+throwable.getMessage());
                    String errMsg = throwable.getMessage();
                    // A wrapping exception's cause message is preferred when one exists, since it
                    // usually names the underlying error.
                    if(throwable.getCause() != null) {
                        errMsg = throwable.getCause().getMessage();
                    }
                    publish(new ErrorState(errMsg));
                }

                @Override
                public void onResponse(Call<ApiEnvelope<Letturista>> call, Response<ApiEnvelope<Letturista>> result) {
                    LogService.enqueueLog(context, "TRASMISSIONE", "FCMTOKEN TASK RESPONDED "+result.isSuccessful());
                    if(handleResponse(result)) {
                        Letturista letturista = result.body().data;
                        // The server's record, not the local one, is stored, so any field the
                        // server changed is kept.
                        CommonsDAO.createOrUpdate(letturista);

                        // update cached meterReader
                        AppState.Letturista = letturista;
                        publish(new SuccessState(result.body().message));
                    }
                }
            });
        }
        else {
            publish(new SuccessState("Nessun dato da sincronizzare."));
        }
    }
}
