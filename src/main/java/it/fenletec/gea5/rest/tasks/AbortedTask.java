/*
 * Removes local readings that the server reports as aborted. It runs only when three conditions
 * hold: a stored FCM token exists, the encrypted preferences mark the first activation as done,
 * and AppContext.Letturista is set. The token is copied onto Letturista and saved, then one of two
 * endpoints is queued, chosen by the reset flag. When the Retrofit callback arrives, each returned
 * id that matches a local Lettura is deleted. The task status moves from Started, set
 * synchronously in doWork, to a final Warning, Failed, Unauthenticated or Successful status set
 * later from the callback, so doWork returns before the outcome is known.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;
import android.util.Log;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.AbortedReadingsResponse;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.gea5.rest.tasks.status.WarningStatus;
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

public class AbortedTask extends BaseTask {
    Logger log = LoggerFactory.getLogger(FcmTokenTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Chooses between getAbortedReadingReset (true) and getAbortedReading (false); the two
     * response handlers are otherwise identical, so a change to one usually belongs in both.
     */
    private boolean reset;

    public AbortedTask(Context context, String tag, String label, boolean reset) {
        // The type is always DOWNLOAD, even though the task deletes local rows.
        super(context, tag, label, TaskType.DOWNLOAD);
        this.reset = reset;
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        // Set before the preference guards, so a listener sees the start even when no request is
        // ever made; every branch below ends by setting another status.
        setStatus(new StartedStatus());

        // The plain preferences file is named by a string resource, while the encrypted one is
        // named by the package name plus a fixed suffix; the token lives in the first and the
        // activation flag in the second.
        SharedPreferencesStorage preferencesStorage = new SharedPreferencesStorage(context, context.getString(R.string.preference_gea));
        SharedPreferencesStorage cryptStorage = new SharedPreferencesStorage(context, context.getPackageName() + "_preferences_crypt");


        // If any of the three nested guards fails, the task reports success with "Nessun dato da
        // sincronizzare." rather than failure, so callers cannot tell a skipped run from an empty
        // one.
        if (preferencesStorage.contains("fcmToken")) {
            // The default of false means a missing key counts as not yet activated.
            if (cryptStorage.get("pref_first_activation", false)) {
                if (AppContext.Letturista != null) {
                    // The default of an empty string cannot be returned here in practice, because
                    // the key was checked with contains just above.
                    String firebaseToken = preferencesStorage.get("fcmToken", "");

                    // The token is written and saved before the request and is kept whatever the
                    // request's outcome.
                    AppContext.Letturista.fcm_token = firebaseToken;
                    AppContext.Letturista.save();

                    SyncDownService serviceLog = RestClient.getServiceLog(context, SyncDownService.class);
                    if (reset) {
                        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                        // enqueue is asynchronous, so the status set in this callback arrives
                        // after doWork has returned.
                        serviceLog.getAbortedReadingReset().enqueue(new Callback<ApiResponse<AbortedReadingsResponse>>() {
                            @EverythingIsNonNull
                            @Override
                            public void onResponse(Call<ApiResponse<AbortedReadingsResponse>> call, Response<ApiResponse<AbortedReadingsResponse>> response) {
                                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                                // This runs before the 404 and checkResponse checks and prints only
                                // when the body carries ids.
                                if (response.isSuccessful() && response.body() != null && response.body().data != null
                                        && ((AbortedReadingsResponse) response.body().data).ids != null) {
                                    ApiResponse apiResponse = response.body();
                                    // Diagnostic print only; no state changes here.
                                    System.out.println(((AbortedReadingsResponse) apiResponse.data).ids.toArray().toString());
                                }
                                // Checked before checkResponse, so a 404 becomes a Warning instead
                                // of a Failed status from the generic error path.
                                if (response.code() == 404) { //se si ha in uso una versione di backend che non ha l'api implementata
                                    setStatus(new WarningStatus("API non abilitata"));
                                }
                                else if (checkResponse(response)) {
                                    // A successful response with no body, data or ids is treated
                                    // as a failure, and the HTTP status message becomes the
                                    // reason.
                                    if (response.body() == null || response.body().data == null
                                            || ((AbortedReadingsResponse) response.body().data).ids == null) {
                                        setStatus(new FailedStatus(response.message()));
                                        return;
                                    }

                                    System.out.println(response.body().data);
                                    // Each id is looked up first, and only ids with a local
                                    // reading are deleted; the others are just logged. For
                                    // example, ids [5, 9] with only reading 5 stored delete
                                    // reading 5, log "lettura id 9 not found", and still end in
                                    // success. An empty list deletes nothing and still succeeds.
                                    for (int id :
                                            ((AbortedReadingsResponse) response.body().data).ids) {
                                        Lettura lettura = ReadingsDAO.getLetturaById(id);
                                        if (lettura != null) {
                                            Log.i("TEST LETTURA", lettura.lettura_id+"");
                                            ReadingsDAO.deleteReadingAnn(id);
                                        } else {
                                            Log.i("TEST LETTURA", "lettura id " + id + " not found");
                                        }
                                    }
                                    // Reached only after every id has been processed.
                                    setStatus(new SuccessfulStatus("Nessun errore"));
                                }
                                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                            }

                            @EverythingIsNonNull
                            @Override
                            public void onFailure(Call<ApiResponse<AbortedReadingsResponse>> call, Throwable t) {
                                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                                // The message of the cause is preferred when there is one, so a
                                // wrapped exception reports its underlying reason rather than the
                                // wrapper's text.
                                String reason = t.getMessage();
                                if (t.getCause() != null)
                                    reason = t.getCause().getMessage();
                                setStatus(new FailedStatus(reason));
                                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                            }
                        });
                    }
                    else {
                        log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                        // Same handling as the reset branch, against the non-reset endpoint.
                        serviceLog.getAbortedReading().enqueue(new Callback<ApiResponse<AbortedReadingsResponse>>() {
                            @EverythingIsNonNull
                            @Override
                            public void onResponse(Call<ApiResponse<AbortedReadingsResponse>> call, Response<ApiResponse<AbortedReadingsResponse>> response) {
                                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                                log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                                if (response.isSuccessful() && response.body() != null && response.body().data != null
                                        && ((AbortedReadingsResponse) response.body().data).ids != null) {
                                    ApiResponse apiResponse = response.body();
                                    System.out.println(((AbortedReadingsResponse) apiResponse.data).ids.toArray().toString());
                                }
                                // As in the reset branch, a 404 is reported as a warning before
                                // the generic error handling.
                                if (response.code() == 404) { //se si ha in uso una versione di backend che non ha l'api implementata
                                    setStatus(new WarningStatus("API non abilitata"));
                                }
                                else if (checkResponse(response)) {
                                    // A missing body, data or ids list yields Failed with the HTTP
                                    // message, and the loop is skipped.
                                    if (response.body() == null || response.body().data == null
                                            || ((AbortedReadingsResponse) response.body().data).ids == null) {
                                        setStatus(new FailedStatus(response.message()));
                                        return;
                                    }

                                    System.out.println(response.body().data);
                                    // Only ids that resolve to a local Lettura are deleted;
                                    // unmatched ids are logged and skipped.
                                    for (int id :
                                            ((AbortedReadingsResponse) response.body().data).ids) {
                                        Lettura lettura = ReadingsDAO.getLetturaById(id);
                                        if (lettura != null) {
                                            Log.i("TEST LETTURA", lettura.lettura_id+"");
                                            ReadingsDAO.deleteReadingAnn(id);
                                        } else {
                                            Log.i("TEST LETTURA", "lettura id " + id + " not found");
                                        }
                                    }
                                    setStatus(new SuccessfulStatus("Nessun errore"));
                                }
                                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                            }

                            @EverythingIsNonNull
                            @Override
                            public void onFailure(Call<ApiResponse<AbortedReadingsResponse>> call, Throwable t) {
                                log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                                log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                                // The cause's message replaces the exception's own message when a
                                // cause exists.
                                String reason = t.getMessage();
                                if (t.getCause() != null)
                                    reason = t.getCause().getMessage();
                                setStatus(new FailedStatus(reason));
                                log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                            }
                        });
                    }
                } else {
                    // Letturista is not set, so there is nothing to attach the token to and no
                    // request is made.
                    setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
                }
            } else {
                // The first activation has not been flagged, so no request is made.
                setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
            }
        } else {
            // No FCM token is stored, so no request is made.
            setStatus(new SuccessfulStatus("Nessun dato da sincronizzare."));
        }
    }
}
