/*
 * Uploads a single log entry built from an action type and a terminal identifier. The constructor
 * stores both values, and doWork wraps them in a LoggerVersionApp and enqueues
 * sendActionAndVersionApp. Unlike the download tasks, it sets no task status at any point.
 * Success, a non-successful HTTP reply and a transport failure are only written to the slf4j
 * logger and to Android Log under getTag().
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;
import android.util.Log;

import it.fenletec.gea5.logger.ActionType;
import it.fenletec.gea5.logger.LoggerVersionApp;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoggerVersionAppTask extends BaseTask {

  Logger log = LoggerFactory.getLogger(LoggerVersionAppTask.class);

  DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

  /**
   * Supplied per instance by the caller. Its toString() text is what gets sent, so changing how
   * the enum renders changes the uploaded value.
   */
  private ActionType actionType;
  private String terminale;

  public LoggerVersionAppTask(Context context, String name, String tag, ActionType actionType, String terminale) {
    super(context, name, tag, TaskType.UPLOAD);
    this.actionType = actionType;
    this.terminale = terminale;
  }

  @Override
  public void doWork() {
    log.debug("{} START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
    SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);

    // This local named log hides the slf4j field. That is why the following lines reach the logger
    // through this.log and, inside the callback, through LoggerVersionAppTask.this.log.
    LoggerVersionApp log = new LoggerVersionApp(actionType.toString(), "371", terminale);

    this.log.debug("{} CALL START {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
    service.sendActionAndVersionApp(log).enqueue(new Callback<ApiResponse>() {
      @Override
      public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
        LoggerVersionAppTask.this.log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        LoggerVersionAppTask.this.log.debug("{} Response code {}, message {}", getClass().getSimpleName(), response.code(), response.message());
        // Uses response.isSuccessful() directly rather than checkResponse, so any HTTP status
        // outside 200 to 299 is only logged as a warning together with the reply message.
        if (response.isSuccessful()) Log.i(getTag(), "LoggerVersionAppTask OK");
        else Log.w(getTag(), "LoggerVersionAppTask NO SUCCESSFUL, " + response.message());
        LoggerVersionAppTask.this.log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
      }

      @Override
      public void onFailure(Call<ApiResponse> call, Throwable t) {
        LoggerVersionAppTask.this.log.debug("{} CALL END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        LoggerVersionAppTask.this.log.error("{} CALL error {}", getClass().getSimpleName(), t.getMessage());
        // The Android Log line duplicates the slf4j error so the failure also shows under the
        // task's tag.
        Log.e(getTag(), "LoggerVersionAppTask ERROR, " + t.getMessage());
        LoggerVersionAppTask.this.log.debug("{} END {}", getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
      }
    });
  }
}
