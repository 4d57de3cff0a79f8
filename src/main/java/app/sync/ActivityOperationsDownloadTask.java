package app.sync;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityOperation;

import java.util.List;

import hc.a0_2;
import hc.b_2;
import hc.d_2;
import model.ApiEnvelope;
import app.rest.GeaApi;
import app.rest.RestClient;
import state.ErrorState;
import state.ProgressState;
import state.SuccessState;

/**
 * Replaces all local activity operations with the server's list, clearing only after a successful
 * response.
 */
public class ActivityOperationsDownloadTask extends SyncTask {

  public ActivityOperationsDownloadTask(Context context, String name, String tag) {
    super(context, name, tag, TaskType.DOWNLOAD);
  }

  @Override
  public void execute2() {

    publish(new ProgressState());

    GeaApi service = RestClient.createService(context, GeaApi.class);

    service
        .getOperazioni()
        .l0(
            new d_2<ApiEnvelope<List<ActivityOperation>>>()
            {

              @Override
              public void a(
                  b_2<ApiEnvelope<List<ActivityOperation>>> call, Throwable t)
              {
                publish(new ErrorState(t.getMessage()));
              }

              @Override
              public void b(
                  b_2<ApiEnvelope<List<ActivityOperation>>> call,
                  a0_2<ApiEnvelope<List<ActivityOperation>>> response)
              {
                if (handleResponse(response)) {
                  CommonsDAO.clearTable(ActivityOperation.class);
                  CommonsDAO.createOrUpdate(response.a().data, true);
                  publish(new SuccessState(response.a().message));
                }
              }
            });
  }
}
