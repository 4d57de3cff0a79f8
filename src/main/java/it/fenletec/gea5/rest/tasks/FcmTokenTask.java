/*
 * Sends the locally stored FCM token to the server inside the current Letturista and keeps the
 * server's returned copy. doWork checks two preference stores first. It ends with a successful
 * "nothing to sync" status when no token is stored, when the first-activation flag is unset, or
 * when AppContext.Letturista is null. Otherwise it writes the token into the shared Letturista,
 * saves it, and enqueues updateFcmToken. The callback then stores the returned Letturista both in
 * the database and in AppContext, or fails with the most specific error message available.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class FcmTokenTask extends BaseTask {

    Logger log = LoggerFactory.getLogger(FcmTokenTask.class);

    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public FcmTokenTask(Context context, String log, String displayName) {
        // Built as an UPLOAD task, while the other tasks here are DOWNLOAD, because it pushes the
        // token to the server.
        super(context, log, displayName, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        setStatus(new StartedStatus());

        SharedPreferencesStorage sharedPreferencesStorage = new SharedPreferencesStorage(context, context.getString(R.string.preference_gea));

        // A missing token counts as success, not failure, and doWork returns before any storage
        // write or network call.
        if (!sharedPreferencesStorage.contains("fcmToken")) {
            setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
            return;
        }

        // The activation flag is read from a second preference file, named from the package name
        // plus a fixed suffix, rather than the one holding the token. An absent flag defaults to
        // false and so also takes the early return.
        SharedPreferencesStorage sharedPreferencesSecureStorage = new SharedPreferencesStorage(context, context.getPackageName() + "_preferences_crypt");
        boolean isFirstActivation = sharedPreferencesSecureStorage.get("pref_first_activation", Boolean.valueOf(false));
        // The null check must run before the lines below, which dereference AppContext.Letturista.
        if (!isFirstActivation || AppContext.Letturista == null) {
            setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
            return;
        }

        String fcmToken = sharedPreferencesStorage.get("fcmToken", "");
        // The token is saved locally before the request is sent, so the local record keeps it even
        // when the call later fails.
        AppContext.Letturista.fcm_token = fcmToken;
        AppContext.Letturista.save();

        SyncDownService sincDownService = RestClient.getServiceLog(context, SyncDownService.class);

        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        // The id and the whole updated object are both sent, taken from the shared AppContext
        // instance.
        sincDownService.updateFcmToken(AppContext.Letturista.letturista_id, AppContext.Letturista).enqueue(new Callback<ApiResponse<Letturista>>() {
            @Override
            @EverythingIsNonNull
            public void onResponse(Call<ApiResponse<Letturista>> call, Response<ApiResponse<Letturista>> response) {
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                if (checkResponse(response)) {
                    Letturista letturista = response.body().data;

                    CommonsDAO.createOrUpdate(letturista);
                    // Replacing the shared reference makes later readers of AppContext.Letturista
                    // see the server's version, not the object saved before the call.
                    AppContext.Letturista = letturista;
                    setStatus(new SuccessfulStatus(response.body().message));

                    // The END debug line is written only for an accepted response.
                    log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                }
            }

            @Override
            @EverythingIsNonNull
            public void onFailure(Call<ApiResponse<Letturista>> call, Throwable t) {
                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("TRASMISSIONE FCMTOEN TASK FAILURE {}", t.getMessage());

                String errorMessage = t.getMessage(); // Messaggio di errore principale
                // Example: if t wraps another exception as its cause, the cause's message is
                // reported. If getCause is null, t's own message stays.
                if (t.getCause() != null) {
                    errorMessage = t.getCause().getMessage(); // Messaggio specifico della causa, se presente
                }

                // Impostiamo lo stato di errore con il messaggio appropriato
                setStatus(new FailedStatus(errorMessage));

                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }

}
