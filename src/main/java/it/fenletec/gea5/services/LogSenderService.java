/*
 * Foreground service that gathers every plain file in the log directory, zips them into the cache
 * directory and uploads the archive over FTP. onStartCommand posts the notification first, then
 * runs sendLogs on a new thread so the file and network work stay off the main thread. The outcome
 * comes back to the main looper as a toast. Only there is the running flag cleared and the service
 * stopped, so isRunning stays true for the whole send.
 */
package it.fenletec.gea5.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import org.apache.commons.net.ftp.FTPClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.ActivityUtils;
import app.core.AppState;
import app.core.HttpClientFactory;
import it.fenletec.gea5.common.ZipHelper;
import it.fenletec.gea5.smat.R;

/**
 * Sends the log files (ActivityUtils.getLogDirectoryPath) as one zip archive to the crash-report
 * FTP server (HttpClientFactory), as a foreground service with a notification on the "logs" channel.
 */
public class LogSenderService extends Service {

    /**
     * Volatile because the main thread sets and clears it while other code may read it through
     * isRunning.
     */
    private static volatile boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        // Notification channels exist only from Android O; older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("logs", "Log", NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, "logs")
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Invio dei log in corso…")
                .build());
        new Thread(() -> {
            String result;
            try {
                sendLogs();
                result = "Log inviati.";
            } catch (IOException e) {
                result = "Invio dei log non riuscito: " + e.getMessage();
            }
            final String message = result;
            // Toasts need a looper thread, so the outcome is posted to the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                running = false;
                stopForeground(true);
                stopSelf();
            });
        }).start();
        // If the process is killed mid-send, the system does not restart the service.
        return START_NOT_STICKY;
    }

    private void sendLogs() throws IOException {
        List<String> files = new ArrayList<>();
        // listFiles returns null when the directory is missing or unreadable; the zip is then
        // built from an empty list.
        File[] logs = new File(ActivityUtils.getLogDirectoryPath(this)).listFiles();
        if (logs != null) {
            for (File log : logs) {
                if (log.isFile()) files.add(log.getAbsolutePath());
            }
        }
        // The device id and the time to the second keep archives from different devices and runs
        // apart on the server.
        String name = "logs_" + AppState.DeviceUUID + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";
        File zip = new File(getCacheDir(), name);
        ZipHelper.zip(files.toArray(new String[0]), zip.getAbsolutePath());
        FTPClient ftp = HttpClientFactory.createClient();
        try (InputStream in = new FileInputStream(zip)) {
            if (!ftp.storeFile(name, in)) {
                throw new IOException(ftp.getReplyString());
            }
            ftp.logout();
        } finally {
            ftp.disconnect();
            zip.delete();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
