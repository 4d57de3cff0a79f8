/*
 * Sends the app version text and the device id to the server as a log entry without waiting on the
 * outcome. Unlike the other sync tasks, it publishes no state. Each outcome is only written to the
 * Android log under the task's name.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.rest.GeaApi;
import app.rest.RestClient;
import app.response.ApiEnvelope;
import app.version.AppVersion;
import app.version.VersionLogBody;

public class VersionLogTask extends SyncTask {
    private AppVersion logEntry;
    private String deviceId;

    public VersionLogTask(Context context, String name, String tag, AppVersion logEntry, String deviceId) {
        super(context, name, tag, TaskType.UPLOAD);
        this.logEntry = logEntry;
        this.deviceId = deviceId;
    }

    @Override
    public void execute() {
        GeaApi service = RestClient.createService(context, GeaApi.class);
        // logEntry.toString() supplies the version text. The second argument is a fixed string,
        // and deviceId comes from the constructor.
        service.logVersionApp(new VersionLogBody(logEntry.toString(), "321", deviceId)).enqueue(new Callback<ApiEnvelope>() {
            @Override
            public void onResponse(Call<ApiEnvelope> apiCall, Response<ApiEnvelope> response) {
                // A response that is not successful is logged as a warning with its HTTP status
                // message. A transport failure goes to onFailure and is logged as an error.
                if (response.isSuccessful())
                    Log.i(getName(), "LoggerVersionAppTask OK");
                else
                    Log.w(getName(), "LoggerVersionAppTask NO SUCCESSFUL, " + response.message());
            }

            @Override
            public void onFailure(Call<ApiEnvelope> apiCall, Throwable t) {
                Log.e(getName(), "LoggerVersionAppTask ERROR, " + t.getMessage());
            }
        });
    }
}
