/*
 * Replaces the local MagazzinoConsumabili table with the server's list. doWork sets a started
 * status and enqueues getMagazzinoConsumabili through the RestClient-built service. On an accepted
 * response, the callback deletes every stored row, saves each received item with its residual
 * quantity reset to the full quantity, and reports the server message as success. A transport
 * failure sets a failed status with the exception message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.db.entities.MagazzinoConsumabili;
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

public class MagazzinoConsumabiliTask extends BaseTask {

  Logger log = LoggerFactory.getLogger(MagazzinoConsumabiliTask.class);

  DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

  public MagazzinoConsumabiliTask(Context context, String name, String tag) {
    super(context, name, tag, TaskType.DOWNLOAD);
  }

  @Override
  public void doWork() {
    log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
    setStatus(new StartedStatus());

    SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);
    log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
    service.getMagazzinoConsumabili().enqueue(new Callback<ApiResponse<List<MagazzinoConsumabili>>>() {
      @EverythingIsNonNull
      @Override
      public void onResponse(Call<ApiResponse<List<MagazzinoConsumabili>>> call, Response<ApiResponse<List<MagazzinoConsumabili>>> response) {
        // The delete runs only after checkResponse accepts the reply, so a rejected or failed call
        // keeps the existing rows.
        if (checkResponse(response)) {
          // CANCELLO TUTTI I RECORD
          new Delete().from(MagazzinoConsumabili.class).execute();
          // SALVO
          for (MagazzinoConsumabili m : response.body().data) {
            // Local consumption is not carried over: an item the server sends with quantita 10 is
            // stored with quantita_residua 10, whatever the previous row held.
            m.quantita_residua = m.quantita;
            // Rows are written one at a time with ActiveAndroid's save(), one database write per
            // received item.
            m.save();
          }
          setStatus(new SuccessfulStatus(response.body().message));
        }
        log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
      }

      @EverythingIsNonNull
      @Override
      public void onFailure(Call<ApiResponse<List<MagazzinoConsumabili>>> call, Throwable t) {
        log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
        // Nothing is deleted on failure, so the previously stored consumables remain available.
        setStatus(new FailedStatus(t.getMessage()));
        log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
      }
    });
  }
}
