/*
 * Merges the server's magazzino list into the local table without overwriting rows already
 * processed on the device. doWork sets a started status and enqueues getMagazzino. The callback
 * first deletes rows whose stato is empty, then saves each received item whose magazzino_id is not
 * already stored, and reports the server message as success. A transport failure becomes a failed
 * status with the exception message.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Magazzino;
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

public class MagazzinoTask extends BaseTask {

  Logger log = LoggerFactory.getLogger(MagazzinoTask.class);

  DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

  public MagazzinoTask(Context context, String name, String tag) {
    super(context, name, tag, TaskType.DOWNLOAD);
  }

  @Override
  public void doWork() {
    log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
    setStatus(new StartedStatus());

    SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);
    log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
    service.getMagazzino().enqueue(new Callback<ApiResponse<List<Magazzino>>>() {
      @EverythingIsNonNull
      @Override
      public void onResponse(Call<ApiResponse<List<Magazzino>>> call, Response<ApiResponse<List<Magazzino>>> response) {
        log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
        // A response rejected by checkResponse triggers neither the delete nor the inserts, and
        // sets no status here.
        if (checkResponse(response)) {
          // CANCELLO TUTTI I RECORD NON ANCORA LAVORATI
          new Delete().from(Magazzino.class).where("stato = ''").execute();
          // SALVO I RECORD NON ANCORA PRESENTI
          for (Magazzino m : response.body().data) {
            // Example: locally, id 5 has a stato set and id 6 has an empty one, and the server
            // sends 5, 6 and 7. Id 6 is deleted above, id 5 is skipped here, and 6 and 7 are
            // saved. Rows with a non-empty stato therefore keep their local content, and each
            // received item costs one exists query.
            if (!new Select().from(Magazzino.class).where("magazzino_id = ?", m.magazzino_id).exists()) {
              m.save();
            }
          }
          setStatus(new SuccessfulStatus(response.body().message));
        }
        log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
      }

      @EverythingIsNonNull
      @Override
      public void onFailure(Call<ApiResponse<List<Magazzino>>> call, Throwable t) {
        log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
        // Nothing is deleted on failure, so the table keeps its previous content.
        setStatus(new FailedStatus(t.getMessage()));
        log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
      }
    });
  }
}
