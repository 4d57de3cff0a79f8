/*
 * Provides the shared lifecycle for sync tasks: each subclass's execute reports every state change
 * through publish. publish stores the state as the task's result and, when a listener is set,
 * forwards it on the UI thread. handleResponse gives the network tasks one way to turn a failed
 * HTTP response into a published state, telling the caller to stop.
 */
package app.sync;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import app.rest.RestClient;
import retrofit2.Response;
import app.ui.BaseActivity;
import app.response.ApiEnvelope;
import state.ErrorState;
import state.TaskState;
import state.UnauthorizedState;

/**
 * Base class for one unit of sync work. Subclasses do their work in execute and report each state
 * change through publish.
 */
public abstract class SyncTask {

    public enum TaskType {
        DOWNLOAD, UPLOAD, DELETE
    }

    public interface ResultListener {
        /**
         * Result notification
         */
        void onResult(SyncTask task, TaskState result);
    }

    protected Context context;

    private String name;
    private String tag;
    /**
     * Holds the latest published state, so getResult returns the most recent one even when no
     * listener is set.
     */
    private TaskState result;
    private TaskType type;
    private SyncTask.ResultListener listener;

    public SyncTask(Context context, String name, String tag, TaskType type) {
        this.context = context;
        this.name = name;
        this.tag = tag;
        this.type = type;
    }

    private void dispatchResult(TaskState result) {
        listener.onResult(this, result);
    }

    /**
     * Any 2xx response returns true and publishes nothing. A 401 publishes UnauthorizedState. Any
     * other status publishes an error, using the envelope's message when the error body parses,
     * the raw body when the JSON is malformed, or the HTTP status message when the body cannot be
     * read. Every non-success returns false after publishing, which is why callers skip their
     * database writes.
     */
    protected boolean handleResponse(Response response) {
        if (response.isSuccessful())
            return true;

        if (response.code() == 401) {
            publish(new UnauthorizedState());
        } else {
            String raw = null;
            try {
                raw = response.errorBody().string();
                ApiEnvelope body = RestClient.gson.fromJson(raw,
                        ApiEnvelope.class);
                publish(new ErrorState(body != null ? body.message : response.message()));
            } catch (JsonSyntaxException e) {
                publish(new ErrorState(raw));
            } catch (IOException e) {
              publish(new ErrorState(response.message()));
            }
        }

        return false;
    }

    public String getTag() {
        return tag;
    }

    public TaskState getResult() {
        return result;
    }

    public String getName() {
        return name;
    }

    public TaskType getType() { return type; }

    public void logThreadState(String name){
        // On API 23 and later this asks the main Looper directly; on older versions it compares
        // the current thread with the Looper's thread.
        Log.d("TRASMISSIONE", name + " MAIN THREAD " + (Build.VERSION.SDK_INT >= 23 ? Looper.getMainLooper().isCurrentThread():
                Thread.currentThread() == Looper.getMainLooper().getThread()));
    }

    /**
     * The result is stored before dispatch, so it is recorded even without a listener. Dispatch
     * casts context to BaseActivity, so a task with a listener needs an activity of that type as
     * its context.
     */
    protected void publish(TaskState res) {
        result = res;

        if (listener != null) {
            ((BaseActivity)context).runOnUiThread(() -> dispatchResult(res));
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public abstract void execute();
}
