/*
 * Downloads the locazioni list and writes it to the local database. doWork sets a started status,
 * obtains SyncDownService from RestClient and enqueues getLocazioni, returning at once; the final
 * status comes from the asynchronous callback. An accepted response is handed whole to
 * CommonsDAO.createOrUpdate, and the server message becomes the success status. A transport
 * failure becomes a failed status with the exception message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Locazione;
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

public class LocazioniTask extends BaseTask {

  Logger log = LoggerFactory.getLogger(LocazioniTask.class);

  /**
   * Per-instance formatter for the millisecond timestamps in the debug lines that bracket the task
   * and the HTTP call.
   */
  DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

  public LocazioniTask(Context context, String name, String tag) {
    super(context, name, tag, TaskType.DOWNLOAD);
  }

  @Override
  public void doWork() {
    log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
    setStatus(new StartedStatus());

    SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);
    log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
    service.getLocazioni().enqueue(new Callback<ApiResponse<List<Locazione>>>() {
      @EverythingIsNonNull
      @Override
      public void onResponse(Call<ApiResponse<List<Locazione>>> call, Response<ApiResponse<List<Locazione>>> response) {
        log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
        // A response rejected by checkResponse leaves the stored locazioni untouched and sets no
        // status here.
        if (checkResponse(response)) {
          // SAVE
          CommonsDAO.createOrUpdate((List) response.body().data, true);
          setStatus(new SuccessfulStatus(response.body().message));
        }
        log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
      }

      @EverythingIsNonNull
      @Override
      public void onFailure(Call<ApiResponse<List<Locazione>>> call, Throwable t) {
        log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
        // The failure status carries only the throwable's message, so callers see the text but not
        // the exception type.
        setStatus(new FailedStatus(t.getMessage()));
        log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
      }
    });
  }
}
