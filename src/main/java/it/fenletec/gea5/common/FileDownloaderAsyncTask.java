/*
 * Downloads a URL into a file on a background thread while a non-cancelable progress dialog is
 * shown, then reports a Result to an optional listener. onPreExecute shows the dialog built in the
 * constructor. doInBackground streams the body in chunks and publishes percentages, which
 * onProgressUpdate turns into a 0 to 100 bar. onPostExecute or onCancelled then dismisses the
 * dialog and notifies the listener. Being an AsyncTask, it is created and executed from the UI
 * thread, and each instance runs once.
 */
package it.fenletec.gea5.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import it.fenletec.gea5.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloaderAsyncTask extends AsyncTask<Void, Integer, FileDownloaderAsyncTask.Result> {

    public interface DownloadCompletedListener{
        void onDownloadCompleted(Result result);
    }

    public enum Result {
        Cancelled,
        Completed,
        Failed
    }

    private ProgressDialog progressDialog;
    private String url;
    private File outputFile;
    private DownloadCompletedListener listener;

    public FileDownloaderAsyncTask(Context context, String url, File outputFile, DownloadCompletedListener listener) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.std_loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        this.url = url;
        this.outputFile = outputFile;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    @Override
    protected Result doInBackground(Void... params) {
        InputStream in = null;
        FileOutputStream out = null;
        HttpURLConnection conn = null;

        try {
            // The connection is wrapped for Firebase Performance network tracing; any exception
            // from here on, a malformed URL included, goes to the catch and yields Failed.
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument((new URL(url)).openConnection());
            conn.connect();
            int response = conn.getResponseCode();
            // Any status other than 200 returns Failed before the output file is opened, so the
            // file is neither created nor truncated.
            if (response != HttpURLConnection.HTTP_OK) {
                return Result.Failed;
            }

            int contentLenght = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(outputFile);
            byte[] buffer = new byte[4096];
            int read;
            long total = 0;
            while ((read = in.read(buffer)) != -1) {
                // Cancellation is checked once per chunk. Returning Cancelled leaves the bytes
                // written so far in outputFile, and AsyncTask then calls onCancelled instead of
                // onPostExecute.
                if (isCancelled()) {
                    in.close();
                    return Result.Cancelled;
                }
                total += read;
                // Progress is only published when the content length is known
                if ( contentLenght > 0 ) {
                    // total is a long, so total * 100 does not overflow on large files; e.g. 2048
                    // bytes read of 8192 gives 204800 / 8192 = 25.
                    Integer progress = (int)((total * 100) / contentLenght);
                    publishProgress(progress);
                }
                out.write(buffer, 0, read);
            }

        } catch (Exception e) {
            // The finally block still runs after this return, so the streams are closed and the
            // connection dropped on this path too.
            return Result.Failed;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return Result.Completed;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The first published value makes the bar determinate; when the length is unknown
        // (getContentLength gives -1), nothing is published and the dialog stays indeterminate.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        if (listener != null) {
            listener.onDownloadCompleted(result);
        }
    }

    @Override
    protected void onCancelled(Result result) {
        super.onCancelled(result);
        progressDialog.dismiss();
        if (listener != null) {
            // Reports Cancelled whatever doInBackground returned, since AsyncTask can call this
            // even when the background work had already finished.
            listener.onDownloadCompleted(Result.Cancelled);
        }
    }
}
