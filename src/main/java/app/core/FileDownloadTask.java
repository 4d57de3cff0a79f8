/*
 * Downloads a URL to a file on a background thread while a non-cancelable progress dialog is
 * shown, and reports the outcome once to an optional listener. The dialog starts indeterminate and
 * becomes a 0 to 100 bar on the first progress update, which only arrives when the server sends a
 * content length. Normal completion goes through onPostExecute with the status doInBackground
 * returned; after cancel(), onCancelled runs instead and reports Cancelled.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import it.fenletec.gea5.smat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<Void, Integer, FileDownloadTask.DownloadStatus> {
    public enum DownloadStatus {
        Cancelled, Completed, Failed
    }

    public interface DownloadListener {
        void onDownloadFinished(DownloadStatus status);
    }

    private String url;
    private File outputFile;
    private ProgressDialog progressDialog;
    private DownloadListener listener;

    public FileDownloadTask(Context context, String url, File outputFile, DownloadListener listener) {
        // Initialize UI elements
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(context.getString(R.string.std_loading));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The user can't dismiss it, so the dialog closes only in onPostExecute or onCancelled.
        this.progressDialog.setCancelable(false);

        // Store the download parameters and the listener
        this.url = url;
        this.outputFile = outputFile;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Show the progress dialog
        this.progressDialog.show();
    }

    /**
     * Any non-200 response or exception yields Failed; the finally block closes both streams and
     * disconnects in every outcome, including the early returns.
     */
    @Override
    protected DownloadStatus doInBackground(Void... params) {
        HttpURLConnection connection = null;
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            java.net.URL urlObj = new URL(url);
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument( urlObj.openConnection() );
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return DownloadStatus.Failed;
            }

            // getContentLength is -1 when the length is unknown, which skips progress publishing
            // below.
            int fileLength = connection.getContentLength();

            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(outputFile);

            byte[] buffer = new byte[4096];
            long total = 0;
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                // Cancellation is polled once per chunk, after each read returns, so a blocked
                // read delays it.
                if (isCancelled()) {
                    inputStream.close();
                    return DownloadStatus.Cancelled;
                }
                total += count;
                // Percent of bytes read so far; e.g. 4096 of 10000 bytes gives 409600 / 10000 =
                // 40. total is a long, so the multiplication doesn't overflow for large files.
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                outputStream.write(buffer, 0, count);
            }
        } catch (Exception exception) {
            return DownloadStatus.Failed;
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        return DownloadStatus.Completed;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Update the progress dialog
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setMax(100);
        this.progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(DownloadStatus result) {
        super.onPostExecute(result);
        // Close the progress dialog
        this.progressDialog.dismiss();


        if (listener != null) {
            listener.onDownloadFinished(result);
        }
    }

    /**
     * Runs instead of onPostExecute once the task is cancelled; the listener gets Cancelled even
     * if doInBackground returned another status.
     */
    @Override
    protected void onCancelled(DownloadStatus result) {
        super.onCancelled(result);
        // Close the progress dialog
        this.progressDialog.dismiss();

        if (listener != null) {
            listener.onDownloadFinished(DownloadStatus.Cancelled);
        }
    }
}
