/*
 * Downloads the letturista record from the server and makes it the app's current one. doWork sets
 * a started status, builds SyncDownService through RestClient and enqueues getLetturisti, so it
 * returns before any reply arrives. The outcome is set later from the Retrofit callback. On an
 * accepted response, the first list entry is persisted through CommonsDAO and published in the
 * static AppContext.Letturista field, and the server message becomes the success status. A
 * transport failure becomes a failed status carrying the exception message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.internal.EverythingIsNonNull;

public class LetturistaTask extends BaseTask {

  Logger log = LoggerFactory.getLogger(LetturistaTask.class);

  /**
   * Timestamp format for the debug timing lines only. It goes down to milliseconds so START, CALL
   * START, CALL END and END can be compared for duration.
   */
  DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

  public LetturistaTask(Context context, String name, String tag) {
    super(context, name, tag, TaskType.DOWNLOAD);
  }

  @Override
  public void doWork() {
    log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
    // Set before the call is enqueued so observers see the task as running while the request is in
    // flight.
    setStatus(new StartedStatus());

    SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);
    log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
    service.getLetturisti().enqueue(new Callback<ApiResponse<List<Letturista>>>() {
      @EverythingIsNonNull
      @Override
      public void onResponse(Call<ApiResponse<List<Letturista>>> call, Response<ApiResponse<List<Letturista>>> response) {
        log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
        // When checkResponse rejects the response, nothing is stored, AppContext is left unchanged
        // and no status is set in this callback.
        if (checkResponse(response)) {
          // Only the first element of data is used; any further entries in the list are ignored.
          Letturista l = response.body().data.get(0);
          // SAVE
          CommonsDAO.saveOrUpdateLetturista(l);
          // CONTEXT
          AppContext.Letturista = l;
          // Runs after both the save and the AppContext assignment, so code reacting to success
          // can read the new letturista from either place.
          setStatus(new SuccessfulStatus(response.body().message));
        }
        log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
      }

      @EverythingIsNonNull
      @Override
      public void onFailure(Call<ApiResponse<List<Letturista>>> call, Throwable t) {
        log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
        log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        setStatus(new FailedStatus(t.getMessage()));
        log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
      }
    });
  }
}
