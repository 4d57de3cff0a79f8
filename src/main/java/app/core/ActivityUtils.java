/*
 * Saves app entities as JSON text appended to one file per tag and day, and sends navigation and
 * exception traces to the Crashlytics log. Each entity log method hands its item and a fixed tag
 * to logAsync, which queues writeLog on a background thread. writeLog serializes with
 * RestClient.gson and appends through AppState.StorageEngine with AppState.mainActivity as
 * context, so that must be set before any entity is logged.
 */
package app.core;

import android.content.Context;
import android.os.AsyncTask;

import app.rest.RestClient;

import com.activeandroid.Model;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityUtils {

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public static String getLogDirectoryPath(Context ctx) {
		return AppState.StorageEngine.getDirectory(ctx, "logs").getAbsolutePath();
	}

	public static String getLogFilePattern(Context ctx) {
		return AppState.StorageEngine.getDirectory(ctx, "logs").getAbsolutePath() + "/gea5_log.%d.txt";
	}

	private static void writeLog(Model itemLog, String tag) {
		String logData = RestClient.gson.toJson(itemLog);
		// For tag "letture" the name is "log_letture_" followed by today's yyyy-MM-dd, so one file
		// collects a tag's records for a day.
		String logName = String.format("%s%s_%s", "log_", tag, dateFormat.format(new java.util.Date()));
		AppState.StorageEngine.appendTextToFile(AppState.mainActivity, logData, logName);
	}
	
	public static void logActivityNavigation(Class activityClass) {
		// getCanonicalName is null for anonymous and local classes, which isBlank then skips.
		if (!StringUtils.isBlank(activityClass.getCanonicalName())) {
			FirebaseCrashlytics.getInstance().log("activity_navigation: " + activityClass.getCanonicalName());
		}
	}

	public static void logActivity(Attivita activity) {
		logAsync(activity, "attivita_generiche");
	}

	private static void logAsync(final Model itemLog, final String tag) {
		// AsyncTask.execute uses the serial default executor, so writes run one at a time in call
		// order; the item is serialized only when its turn comes, so later changes to it may reach
		// the file.
		AsyncTask.execute(() -> writeLog(itemLog, tag));
	}

	public static void logReading(Lettura reading) {
		// Runs on the caller thread before the write is queued, so whatever it sets on the reading
		// is present when gson serializes it.
		ReadingsDAO.loadReadingSerializedData(reading);
		logAsync(reading, "letture");
	}

	public static void logReadingExtra(LetturaExtra readingExtra) {
		logAsync(readingExtra, "letture_extra");
	}
	
	public static void logReadingNavigation(Lettura reading) {
		// Skipped silently unless the reading and both AppState records exist, since the message
		// reads fields of all three.
		if (reading == null || AppState.Letturista == null || AppState.Dispositivo == null) {
			return;
		}
		FirebaseCrashlytics.getInstance().log("reading_navigation {'progressivo': " + reading.progressivo + ", 'sequenza' : " + reading.sequenza + ", 'terminale' : "
				+ AppState.Letturista.letturista_numero + ", 'azienda': " + AppState.Dispositivo.azienda_desc + ", 'sede': " + AppState.Dispositivo.sede_desc + "}");
	}

	public static void logWarehouse(Magazzino warehousePiece) {
		logAsync(warehousePiece, "magazzino");
	}

	public static void logSupplyPoint(PuntoErogazione supplyPoint) {
		logAsync(supplyPoint, "punti_erogazione");
	}

	public static void logIntakePoint(PuntoPresa intakePoint) {
		logAsync(intakePoint, "punti_presa");
	}

	public static void logRadioData(RadioDato radioData) {
		logAsync(radioData, "radio_dati");
	}

	public static void logException(Exception e) {
		FirebaseCrashlytics.getInstance().log("exception: " + android.util.Log.getStackTraceString(e));
	}

}
