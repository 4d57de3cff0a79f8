/*
 * Uploads pending meter readings to the server in pages of LIMIT, then records the outcome in the
 * local database. doWork counts the readings, builds one UploadTask and one UploadCheckTask per
 * page, then adds two database-update tasks, and hands the whole list to a TasksHandler with this
 * object as listener. The inner tasks share the outer fields: upload callbacks fill ids and the
 * invalid and error counters, check callbacks add ids to idsError, and the two update tasks read
 * those lists. notifyTaskChanged counts each child status and, once every step has reported, logs
 * the id lists and chooses the final status.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;
import android.util.Log;

import com.activeandroid.query.Update;
import com.google.gson.reflect.TypeToken;

import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.StatisticsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.TasksHandler;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.entities.RegisterCheckResponse;
import it.fenletec.gea5.rest.entities.RegisterResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.PartialStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.gea5.rest.tasks.status.WarningStatus;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Acts both as the parent task and as the listener that the TasksHandler reports child status
 * changes to; the final summary is built in notifyTaskChanged, not in doWork.
 */
public class RegisterTask extends BaseTask implements TasksHandler.TasksHandlerListener {

    /**
     * Page size. The same value both divides the count into offsets in doWork and is passed as the
     * row limit to every DAO query.
     */
    private static final int LIMIT = 5;

    /**
     * Reading ids the server accepted, appended by each UploadTask callback. UpdateStatusTask
     * later marks exactly these as sent.
     */
    private List<Integer> ids = new ArrayList<>();
    /**
     * Total of the errors counts returned by the upload responses. Any value above zero turns the
     * final result into a failure.
     */
    private int errors = 0;
    /**
     * Total of the invalid counts, added by both the upload and the check responses. The summary
     * reports it as records already registered.
     */
    private int invalid = 0;
    /**
     * Ids returned by the check responses. UpdateStatusFailTask resets them to 'LET' so they are
     * sent again, and a non-empty list alone gives a warning result.
     */
    private List<Integer> idsError = new ArrayList<>();

    /**
     * When true, the count comes from getCountOldReadings. The flag is also passed to every page
     * query.
     */
    private boolean oldLetture;
    /**
     * Inverted before it reaches the DAO, so true asks for readings without the extra data that
     * the negated flag enables.
     */
    private boolean onlyReadings;
    Logger log = LoggerFactory.getLogger(RegisterTask.class);
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    public RegisterTask(Context context, String name, String desc, boolean oldLetture, boolean onlyReadings) {
        super(context, name, desc, BaseTask.TaskType.UPLOAD);
        this.oldLetture = oldLetture;
        this.onlyReadings = onlyReadings;
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        setStatus(new StartedStatus());

        // The number of tasks depends on this count. For example, 12 readings give offsets 0, 5
        // and 10, so three upload tasks, three check tasks and the two update tasks make 8 tasks.
        // A count of 0 leaves only the two update tasks.
        int cnt = oldLetture ? StatisticsDAO.getCountOldReadings() : StatisticsDAO.getLettureToUploadCount(!onlyReadings);
        List<BaseTask> tasks = new ArrayList<>();
        for (int i = 0; i < cnt; i = i + LIMIT) {
            tasks.add(new UploadTask(context, "letture-upload-" + i, i));
        }
        for (int i = 0; i < cnt; i = i + LIMIT) {
            tasks.add(new UploadCheckTask(context, "letture-check-" + i, i));
        }
        // These two read ids and idsError, so they are added after every upload and check task and
        // see only results that have already been reported.
        tasks.add(new UpdateStatusTask(context, "letture-status-update"));
        tasks.add(new UpdateStatusFailTask(context, "letture-status-fail-update"));

        // The total step count must match the number of child tasks, because notifyTaskChanged
        // decides the run is complete when the current step reaches this total.
        setStatus(new PartialStatus(tasks.size()));

        TasksHandler handler = new TasksHandler(tasks, this);
        handler.start();
    }


    @Override
    public void notifyTaskChanged(BaseTask task, Status status) {
        // The status is cast to PartialStatus, so this only works after doWork has set it. Each
        // child report advances the step count by one and stores the child's status.
        PartialStatus partialStatus = (PartialStatus) getStatus();
        partialStatus.next(status);

        // Runs once the last child has reported. Messages from failed children take priority over
        // the counters.
        if (partialStatus.getCurrentStep() == partialStatus.getTotalSteps()) {
            StringBuilder errorMessages = new StringBuilder();
            for (Status s : partialStatus.getChildrenStatus()) {
                if (s instanceof FailedStatus) {
                    errorMessages.append(((FailedStatus) s).getErrorMessage()).append("\n");
                }
            }
            // Summary shown when no child failed. It reports the successful, already-registered,
            // errored and to-resend counts in that order.
            String risultato = String.format("Record registrati con successo: %d.\nRecord ignorati perché già registrati: %d.\nRecord in errore: %d.\nRecord da ritrasmettere: %d.", ids.size(), invalid, errors, idsError.size());
            StringBuilder success=new StringBuilder();
            StringBuilder error=new StringBuilder();
            for (Integer integer:ids) {
                success.append(" ").
                        append(integer).append(",");
            }
            for (Integer integer:idsError) {
                error.append(" ").
                        append(integer).append(",");
            }

            UtilityHelper.LogStep(context, "GEA_STEP", "------------------inizio risultato trasmissione------------------");
            UtilityHelper.LogStep(context, "GEA_STEP", "------------------Success");
            UtilityHelper.LogStep(context, "GEA_STEP", "elenco ids: "+success.toString());
            UtilityHelper.LogStep(context, "GEA_STEP", "------------------Error");
            UtilityHelper.LogStep(context, "GEA_STEP", "elenco error: "+error.toString());
            UtilityHelper.LogStep(context, "GEA_STEP", "------------------fine risultato trasmissione------------------");

            // Decision order: child failure messages first, then any invalid or errors count gives
            // a failure, then a non-empty idsError gives a warning, otherwise success. For
            // example, 10 ids, 0 invalid, 0 errors and 2 idsError give a WarningStatus.
            if (errorMessages.length() == 0) {
                if (invalid > 0 || errors > 0) {
                    setStatus(new FailedStatus(risultato));
                } else {
                    if (idsError.size() > 0) {
                        setStatus(new WarningStatus(risultato));
                    } else {
                        setStatus(new SuccessfulStatus(risultato));
                    }
                }
            } else {
                setStatus(new FailedStatus(errorMessages.toString()));
            }
        }else{
            // Re-setting the same PartialStatus passes the progress on while the run is still
            // incomplete.
            setStatus(partialStatus);
        }
    }

    /**
     * Sends one page of readings, chosen by offset, to the register endpoint and adds the server's
     * per-record result to the shared counters.
     */
    private class UploadTask extends BaseTask {

        private int offset;

        private UploadTask(Context ctx, String name, int offset) {
            super(ctx, name, null, BaseTask.TaskType.UPLOAD);
            this.offset = offset;
        }

        @Override
        public void doWork() {
            log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

            List<Lettura> letture = ReadingsDAO.getListReadingsToUpload(true, LIMIT, offset, oldLetture, !onlyReadings);

            SyncDownService client = RestClient.getServiceLog(context, SyncDownService.class);

            log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            Call<ApiResponse<RegisterResponse>> call = client.uploadLetture(letture);
            // The call is asynchronous, so doWork returns at once. The page's status is set only
            // later, in one of the two callbacks.
            call.enqueue(new Callback<ApiResponse<RegisterResponse>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<RegisterResponse>> call, Response<ApiResponse<RegisterResponse>> response) {
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                    log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                    ApiResponse<RegisterResponse> apiResponse = null;
                    String errorText = null;
                    // A non-2xx body is parsed with the same envelope type, so a server error that
                    // still carries data updates the counters just like a success.
                    if (response.isSuccessful()) {
                        apiResponse = response.body();
                    } else {
                        try {
                            errorText = response.errorBody().string();
                            apiResponse = RestClient.GSON.fromJson(errorText, new TypeToken<ApiResponse<RegisterResponse>>() {
                            }.getType());
                        } catch (Exception e) {
                            // unparsable error body, handled below
                        }
                    }

                    // Both the counters and the success status depend on data being present. A
                    // page whose data has a null successful list still adds its invalid and errors
                    // counts.
                    if (apiResponse != null && apiResponse.data != null) {
                        if (apiResponse.data.successful != null) {
                            ids.addAll(apiResponse.data.successful);
                        }else{
                            // This FailedStatus is the only status set for this page, so the
                            // handler sees one status change for it.
                            setStatus(new FailedStatus("successful array is null" ));
                        }


                        invalid += apiResponse.data.invalid;
                        errors += apiResponse.data.errors;

                        if (apiResponse.data.successful != null) {
                            setStatus(new SuccessfulStatus(null));
                        }
                    } else {
                        // For a 2xx response with a null body or null data, or an unreadable error
                        // body, no error text was kept, so the response message is used instead.
                        setStatus(new FailedStatus(errorText != null ? errorText : response.message()));
                    }

                    log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<RegisterResponse>> call, Throwable t) {
                    log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

                    // Prefers the cause's message, which carries the underlying network error. The
                    // fixed text covers a missing cause or message.
                    if(t!=null && t.getCause()!= null && t.getCause().getMessage()!=null) {
                        setStatus(new FailedStatus(t.getCause().getMessage()));
                    } else {
                        setStatus(new FailedStatus("Request letture failed!"));
                    }
                }
            });

            log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        }
    }

    /**
     * Sends the same page of readings to the check endpoint. The ids the server reports back are
     * queued to be sent again.
     */
    private class UploadCheckTask extends BaseTask {


        /**
         * This logger and formatter hide the outer ones, so this task logs under its own class
         * name.
         */
        Logger log = LoggerFactory.getLogger(UploadCheckTask.class);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

        private int offset;

        private UploadCheckTask(Context ctx, String name, int offset) {
            super(ctx, name, null, BaseTask.TaskType.UPLOAD);
            this.offset = offset;
        }

        @Override
        public void doWork() {
            log.debug("{} START {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));

            // Uses the same query and offset as the matching UploadTask, so each check covers the
            // same slice of readings.
            List<Lettura> letture = ReadingsDAO.getListReadingsToUpload(true, LIMIT, offset, oldLetture, !onlyReadings);

            Log.d("TRASMISSIONE","WORK CHECK TASK");
            SyncDownService client = RestClient.getServiceLog(context, SyncDownService.class);

            log.debug("{} CALL START {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
            Call<ApiResponse<RegisterCheckResponse>> call = client.checkUploadLetture(letture);
            call.enqueue(new Callback<ApiResponse<RegisterCheckResponse>>() {
                @Override
                @EverythingIsNonNull
                public void onResponse(Call<ApiResponse<RegisterCheckResponse>> call, Response<ApiResponse<RegisterCheckResponse>> response) {
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
                    log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());

                    ApiResponse<RegisterCheckResponse> apiResponse = null;
                    String errorText = null;
                    if (response.isSuccessful()) {
                        apiResponse = response.body();
                        Log.d("TRASMISSIONE","WORK CHECK TASK "+response.toString());
                    } else {
                        try {
                            errorText = response.errorBody().string();
                            apiResponse = RestClient.GSON.fromJson(errorText, new TypeToken<ApiResponse<RegisterCheckResponse>>() {
                            }.getType());
                        } catch (Exception e) {
                            // unparsable error body, handled below
                        }
                    }

                    if (apiResponse != null && apiResponse.data != null) {
                        Log.d("TRASMISSIONE","WORK CHECK TASK "+apiResponse.toString());
                        invalid += apiResponse.data.invalid;
                        // Here errors is a list of reading ids, unlike the counter in the register
                        // response. Every listed id ends up in idsError.
                        idsError.addAll(apiResponse.data.errors);
                        setStatus(new SuccessfulStatus(null));
                    } else {
                        setStatus(new FailedStatus(errorText != null ? errorText : response.message()));
                    }

                    log.debug("{} END {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
                }

                @Override
                @EverythingIsNonNull
                public void onFailure(Call<ApiResponse<RegisterCheckResponse>> call, Throwable t) {
                    log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
                    log.debug("{} CALL END {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
                    try {

                        // A null cause makes this chain throw, and the catch then sets the fixed
                        // message instead.
                        setStatus(new FailedStatus(t.getCause().getMessage()));
                    }catch (Exception e) {
                        setStatus(new FailedStatus("Error onFailure /check_register"));
                    }
                    t.printStackTrace();
                    log.debug("{} END {}", getClass().getSimpleName(), df.format((Calendar.getInstance()).getTime()));
                }
            });


        }
    }

    /**
     * Marks the accepted readings as sent: photos are flagged, and readings still in 'LET' move to
     * 'SPE'.
     */
    private class UpdateStatusTask extends BaseTask {


        Logger log = LoggerFactory.getLogger(UpdateStatusTask.class);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

        private UpdateStatusTask(Context ctx, String name) {
            super(ctx, name, null, BaseTask.TaskType.UPLOAD);
        }

        @Override
        public void doWork() {
            // With no accepted ids, no update runs, which avoids an empty IN () clause, and the
            // task still reports success.
            if (ids.size() > 0) {
                // Builds a comma-separated id list. For example, ids [4, 7] give "lettura_id IN
                // (4,7)".
                StringBuilder where = new StringBuilder("lettura_id IN (");
                for (int i = 0; i < ids.size(); i++) {
                    where.append(ids.get(i));
                    if (i < ids.size() - 1) {
                        where.append(",");
                    }
                }
                where.append(")");

                // The photo update takes the clause before the builder is appended to. Reversing
                // these two lines would also restrict the photo update to readings in 'LET'.
                new Update(LetturaFoto.class).set("inviato = 1").where(where.toString()).execute();
                new Update(Lettura.class).set("stato = 'SPE'").where(where.append(" AND stato = 'LET'").toString()).execute();
            }
            setStatus(new SuccessfulStatus(null));
        }
    }
    /**
     * Reverses the sent state for the ids the check reported, so those readings are picked up by
     * the next upload.
     */
    private class UpdateStatusFailTask extends BaseTask {

        private UpdateStatusFailTask(Context ctx, String name) {
            super(ctx, name, null, BaseTask.TaskType.UPLOAD);
        }

        @Override
        public void doWork() {
            Log.d("TRASMISSIONE","WORK CHECK fail task "+idsError.size());
            // Skipped when idsError is empty; success is reported either way.
            if (idsError.size() > 0) {
                StringBuilder where = new StringBuilder("lettura_id IN (");
                for (int i = 0; i < idsError.size(); i++) {
                    where.append(idsError.get(i));
                    if (i < idsError.size() - 1) {
                        where.append(",");
                    }
                }
                where.append(")");

                // readings reported in error go back to 'LET' so they are sent again
                where.append(" AND stato = 'SPE'");
                Log.d("TRASMISSIONE","Where builder "+where.toString());
                new Update(Lettura.class).set("stato = 'LET'").where(where.toString()).execute();
            }
            setStatus(new SuccessfulStatus(null));
        }
    }
}
