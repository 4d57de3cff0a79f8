/*
 * Writes each log line to Logcat and appends it to a per-day file. Lines can go through the
 * service, which queues them on one worker thread, or straight to the file from the caller's
 * thread via log. Both paths meet in the synchronized write, so appends from the two never
 * interleave.
 */
package it.fenletec.gea5.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.ActivityUtils;

/**
 * The app's log writer: appends "time tag: message" lines to the day's log file
 * (ActivityUtils.getLogFilePattern, "%d" = the day), the files the maintenance screen sends.
 * enqueueLog hands the line to this service, which writes it on its own thread; log writes at once.
 */
public class LogService extends Service {

    private static final String EXTRA_TAG = "tag";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_TIME = "time";

    /**
     * One thread, so queued lines are written in the order their intents arrive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    public static void enqueueLog(Context context, String tag, String message) {
        // The time is taken here, at the call, so the line carries when it was logged rather than
        // when the worker reaches it.
        Intent intent = new Intent(context, LogService.class)
                .putExtra(EXTRA_TAG, tag)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_TIME, System.currentTimeMillis());
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            // the app is in the background and may not start services: write here instead
            write(context, System.currentTimeMillis(), tag, message);
        }
    }

    public static void log(Context context, String tag, String message) {
        write(context, System.currentTimeMillis(), tag, message);
    }

    private static synchronized void write(Context context, long time, String tag, String message) {
        Log.d(tag, message);
        // The file is chosen by the line's own time: a line logged just before midnight goes into
        // that day's file even if it is written after midnight.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
        File file = new File(ActivityUtils.getLogFilePattern(context).replace("%d", day));
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)) + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e("LogService", "cannot write " + file, e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null) {
            final Context context = getApplicationContext();
            final long time = intent.getLongExtra(EXTRA_TIME, System.currentTimeMillis());
            final String tag = intent.getStringExtra(EXTRA_TAG);
            final String message = intent.getStringExtra(EXTRA_MESSAGE);
            writer.execute(() -> {
                write(context, time, tag, message);
                // stopSelf with this startId stops the service only if no later start has arrived,
                // so lines still queued keep it alive.
                stopSelf(startId);
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown still runs the tasks already queued but accepts no new ones.
        writer.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
