package it.fenletec.gea5.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Date;

import app.core.AppState;
import app.core.BluetoothSession;
import app.sync.PosizioniLetturistaDownloadTask;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.PosizioneLetturista;

/**
 * Periodic work scheduled by TrackerScheduler (every 15 minutes for a reader with tracker on):
 * stores the reader's current GPS position and posts every cached position to the server.
 */
public class TrackerWorker extends Worker {

    public TrackerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // WorkManager may run it in a fresh process: the device and the reader come from the database
        if (AppState.Dispositivo == null)
            AppState.Dispositivo = CommonsDAO.getDispositivo();
        if (AppState.Letturista == null)
            AppState.Letturista = CommonsDAO.getLetturista();
        BluetoothSession gps = AppState.gpsHelper;
        // Without a GPS session, a fix or a reader nothing is stored, but the cached positions are
        // still sent.
        if (gps != null && gps.hasLocation() && AppState.Letturista != null) {
            PosizioneLetturista posizione = new PosizioneLetturista();
            posizione.dataoraposizione = new Date();
            posizione.latitudine = gps.getLatitude();
            posizione.longitudine = gps.getLongitude();
            posizione.terminale = AppState.Letturista.letturista_numero;
            posizione.save();
        }
        // Runs on every pass, so positions left over from earlier passes go out as well.
        new PosizioniLetturistaDownloadTask(getApplicationContext(), "posizioni_letturisti", "Invio posizioni…").execute();
        // Always success, so WorkManager does not retry a pass; the next one comes from the
        // schedule.
        return Result.success();
    }
}
