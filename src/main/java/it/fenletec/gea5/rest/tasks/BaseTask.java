/*
 * Base class for the sync tasks: it holds the identity fields, the latest status and an optional
 * listener. Subclasses implement doWork, usually by queueing a Retrofit call. They report progress
 * only through setStatus, and they use checkResponse to turn any non-2xx response into an
 * Unauthenticated or Failed status.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.UnauthenticatedStatus;

import java.io.IOException;

import retrofit2.Response;

public abstract class BaseTask {

    private String tag;

    private String label;

    private TaskType type;

    /**
     * The most recent value passed to setStatus; null until doWork first sets it.
     */
    private Status status;

    protected Context context;

    private StatusChangedListener statusChangedListener;

    public String getTag() {
        return tag;
    }

    public String getLabel() {
        return label;
    }

    public TaskType getType() {
        return type;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatusChangedListener(StatusChangedListener statusChangedListener) {
        this.statusChangedListener = statusChangedListener;
    }

    /**
     * The field is updated at once on the calling thread, while the listener is posted to the UI
     * thread with the status value captured at call time. When a listener is set, context must be
     * a BaseActivity, or the cast fails.
     */
    protected void setStatus(Status status) {
        this.status = status;
        if (statusChangedListener != null) {
            ((BaseActivity) context).runOnUiThread(() -> {
                statusChangedListener.onStatusChanged(this, status);
            });
        }
    }

    public BaseTask(Context context, String tag, String label, TaskType type) {
        this.context = context;
        this.tag = tag;
        this.label = label;
        this.type = type;
    }

    public abstract void doWork();

    public void logIfMainThread(String tag) {
        Log.d("TRASMISSIONE", tag + " MAIN THREAD " + Looper.getMainLooper().isCurrentThread());
    }

    public enum TaskType {
        DOWNLOAD, UPLOAD, DELETE
    }

    /**
     * Returns true only for 2xx responses; otherwise it sets a status itself and returns false, so
     * callers need only skip their own work. A 401 gives Unauthenticated. Other codes parse the
     * error body as ApiResponse: a body with message "x" gives Failed("x"), a null parse falls
     * back to the HTTP message, and malformed JSON uses the raw body text.
     */
    protected boolean checkResponse(Response response) {
        if (response.isSuccessful())
            return true;

        if (response.code() == 401) {
            setStatus(new UnauthenticatedStatus());
        } else {
            String raw = null;
            try {
                raw = response.errorBody().string();
                ApiResponse errResponse = RestClient.GSON.fromJson(raw, ApiResponse.class);
                setStatus(new FailedStatus(errResponse != null ? errResponse.message : response.message()));
            } catch (JsonSyntaxException e) {
                setStatus(new FailedStatus(raw));
            } catch (IOException e) {
                setStatus(new FailedStatus(response.message()));
            }
        }

        return false;
    }

    public interface StatusChangedListener {
        void onStatusChanged(BaseTask task, Status status);
    }
}
