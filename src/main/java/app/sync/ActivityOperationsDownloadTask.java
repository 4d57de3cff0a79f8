/*
 * Downloads the server's activity operations and replaces the local table with them. execute
 * publishes a progress state, then enqueues the request, so the result arrives later in one of two
 * callbacks. A transport failure publishes an error with the throwable's message. When
 * handleResponse accepts the response, the table is cleared, the returned list is stored and the
 * server's message is published as success.
 */
package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityOperation;

import java.util.List;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;
import app.response.ApiEnvelope;
import app.rest.GeaApi;
import app.rest.RestClient;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

public class ActivityOperationsDownloadTask extends SyncTask {

  public ActivityOperationsDownloadTask(Context context, String name, String tag) {
    super(context, name, tag, TaskType.DOWNLOAD);
  }

  @Override
  public void execute() {

    publish(new ProgressState());

    GeaApi service = RestClient.createService(context, GeaApi.class);

    service
        .getOperazioni()
        .enqueue(
            new Callback<ApiEnvelope<List<ActivityOperation>>>()
            {

              @Override
              public void onFailure(
                  Call<ApiEnvelope<List<ActivityOperation>>> call, Throwable t)
              {
                publish(new ErrorState(t.getMessage()));
              }

              @Override
              public void onResponse(
                  Call<ApiEnvelope<List<ActivityOperation>>> call,
                  Response<ApiEnvelope<List<ActivityOperation>>> response)
              {
                if (handleResponse(response)) {
                  // Clearing before storing means rows missing from this response do not survive a
                  // successful sync.
                  CommonsDAO.clearTable(ActivityOperation.class);
                  CommonsDAO.createOrUpdate(response.body().data, true);
                  publish(new SuccessState(response.body().message));
                }
              }
            });
  }
}
