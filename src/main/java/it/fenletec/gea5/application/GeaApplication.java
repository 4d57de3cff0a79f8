/*
 * Runs app-wide concerns for the whole process: screen tracking, an inactivity lock, and handling
 * of meter readings and radio data arriving over Bluetooth through WalkBySdk. onCreate registers
 * this object for activity lifecycle events, creates notification channels, loads user settings
 * and, unless the build has no radio, picks the radio model, hands this object to the SDK as its
 * callback and starts it. Each resume records the current activity, restarts a one-hour lock timer
 * and registers the connection callback, which each pause unregisters. onMessageReceived turns
 * incoming values into completed Lettura records and broadcasts each update.
 * onAdditionalInfoReceived stores extra radio keys and decoded error and status flags as RadioDato
 * rows, once per serial and key.
 */
package it.fenletec.gea5.application;

import meter.alarm.RadioStatusDecoder;
import meter.alarm.DecodedError;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.ActivityUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.BluetoothSession;
import app.core.StringUtils;

import com.activeandroid.app.Application;

import app.reading.ReadingHelper;

import it.fenletec.gea5.BuildConfig;

import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.activities.lockpin.LockPinActivity;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.smat.R;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetooth;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothCallBack;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothConnectionCallBack;
import it.fenletec.walk_by.bluetooth.entity.WalkByModel;

import it.fenletec.wmbus.config.RadioModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * One object serves as the Application, the lifecycle listener and both SDK callbacks, so SDK
 * events can reach currentActivity and the application context directly.
 */
public class GeaApplication extends com.activeandroid.app.Application implements Application.ActivityLifecycleCallbacks, WalkByBluetoothConnectionCallBack, WalkByBluetoothCallBack {

	public static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(GeaApplication.class);

	/**
	 * Holds whichever activity resumed last; it is set on resume and not cleared on pause or
	 * destroy.
	 */
	private Activity currentActivity;
	/**
	 * At most one timer is pending, because each resume cancels the previous one before creating
	 * another.
	 */
	private CountDownTimer lockTimer;
	
	/**
	 * Written by setWalkByDevice; the device-taking callbacks below use their own parameter of the
	 * same name instead.
	 */
	public BluetoothDevice bluetoothDevice;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}
	
	public void setWalkByDevice(BluetoothDevice bluetoothDevice){
		this.bluetoothDevice=bluetoothDevice;
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Pairing this unregister with the register in onActivityResumed ties the connection
		// callback to having an activity in the foreground; when switching screens, the old
		// activity pauses before the new one resumes, so registration is restored.
		if(BuildConfig.radioModel != RadioModel.NO_RADIO)
			WalkBySdk.Bluetooth().unregisterBtConnectionCallback();
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;

		/* App inactivity */
		if(lockTimer != null){
			lockTimer.cancel();
			lockTimer = null;
		}

		// The lock and activation screens start no timer, so no lock can fire while they are
		// shown; any earlier timer was already cancelled above.
		if(!(activity instanceof LockPinActivity) && !(activity instanceof ActivationActivity)){
			// Duration and tick interval are both 3,600,000 ms (60 minutes), so onTick does
			// nothing and onFinish fires once, an hour after the last resume.
			lockTimer = new CountDownTimer(3600000, 3600000) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					Intent intent = new Intent(GeaApplication.this, LockPinActivity.class);
					// The start comes from the application context rather than an activity, which
					// requires FLAG_ACTIVITY_NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			};
			lockTimer.start();
		}
		// Radio-less builds never set up the SDK in onCreate, so every SDK call in this class sits
		// behind this same check.
		if(BuildConfig.radioModel != RadioModel.NO_RADIO)
			WalkBySdk.Bluetooth().registerBtConnectionCallback(this);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {

	}
	
	
	@Override
	public void onAdditionalInfoReceived(String matricola_radio, HashMap<String, String> additional_info, String fenletec_model, String error_message, int status) {
		if(matricola_radio != null){
					
			LogService.enqueueLog(GeaApplication.this, "BLUETOOTH_DATA", String.format("\"Ricevuto HashMap da WallkBy per la Matricola radio: %s", matricola_radio));
		
			Lettura lettura_salvata = ReadingsDAO.getLetturaByMatricolaRadio(matricola_radio);

			if(lettura_salvata == null){
				LogService.enqueueLog(GeaApplication.this, "BLUETOOTH_DATA", "Informazioni ignorate per matricola radio non trovata.");
				return;
			}
			
			// Any positive guasto_metrologico blocks storage, the same rule onMessageReceived
			// applies to readings.
			if(lettura_salvata.guasto_metrologico > 0){
				LogService.enqueueLog(GeaApplication.this, "BLUETOOTH_DATA", "Lettura ignorata perché GUASTO METROLOGICO");
				return;
			}
						
			if(additional_info != null){
				// Declared outside the loop, so it collects comma-joined descriptions from the
				// ERROR_FLAGS key and from the status decode below; errors "A" then "B" give "A,
				// B".
				String smat_error = "";
				
				for(String key : additional_info.keySet()){
					RadioDato radioDato;

					// Each serial and key pair is written once; a repeated key is skipped
					// entirely, including its ERROR_APP expansion.
					radioDato = ReadingsDAO.getRadioDatoWithMatricolaAndChiave(matricola_radio, key);
					if(radioDato != null){
						//dato gia presente
						LogService.enqueueLog(GeaApplication.this, "BLUETOOTH_DATA", "Informazioni ignorate per matricola radio - chiave  già registrate");
						continue;
					}

					if(key.equals("ERROR_FLAGS")){
						// The value is parsed as a decimal int; a non-numeric value throws
						// NumberFormatException out of the callback, and rows saved for earlier
						// keys stay saved.
						for(DecodedError error : new RadioStatusDecoder().decodeErrorFlags(Integer.parseInt(additional_info.get(key)), fenletec_model)){
							smat_error += (smat_error.isEmpty() ? "" : ", ") + error.description;
							
							radioDato = new RadioDato();
							radioDato.matricola_radio = matricola_radio;
							radioDato.ente_id = lettura_salvata.ente_id;
							radioDato.lettura_id = lettura_salvata.lettura_id;
							radioDato.dataora_rilevazione = StringUtils.getDateTimeString();
							radioDato.chiave = "ERROR_APP";
							radioDato.valore = String.valueOf(error.code);
							radioDato.uuid = UUID.randomUUID().toString();
							radioDato.descrizione = error.description;
							radioDato.fabbricante = fenletec_model;
							radioDato.save();
							
							ActivityUtils.logRadioData(radioDato);
						}
						
						
						// After the decoded rows, the raw ERROR_FLAGS row itself is saved, with
						// descrizione set to the descriptions joined so far.
						radioDato = new RadioDato();
						radioDato.matricola_radio = matricola_radio;
						radioDato.ente_id = lettura_salvata.ente_id;
						radioDato.lettura_id = lettura_salvata.lettura_id;
						radioDato.dataora_rilevazione = StringUtils.getDateTimeString();
						radioDato.chiave = key;
						radioDato.valore = additional_info.get(key);
						radioDato.uuid = UUID.randomUUID().toString();
						radioDato.descrizione = smat_error;
						radioDato.fabbricante = fenletec_model;
						radioDato.save();
						
						ActivityUtils.logRadioData(radioDato);
						
					} else {
						radioDato = new RadioDato();
						radioDato.matricola_radio = matricola_radio;
						radioDato.ente_id = lettura_salvata.ente_id;
						radioDato.lettura_id = lettura_salvata.lettura_id;
						radioDato.dataora_rilevazione = StringUtils.getDateTimeString();
						radioDato.chiave = key;
						radioDato.valore = additional_info.get(key);
						radioDato.uuid = UUID.randomUUID().toString();
						radioDato.fabbricante = fenletec_model;
						radioDato.save();
						
						ActivityUtils.logRadioData(radioDato);
					}
				}
				

				// Reached only when additional_info is non-null; a status of 0 or an existing
				// STATUS row skips both the STATUS row and its decoded errors.
				RadioDato radioDato = ReadingsDAO.getRadioDatoWithMatricolaAndChiave(matricola_radio, "STATUS");
				if(status !=0 && radioDato == null){
					radioDato = new RadioDato();
					radioDato.matricola_radio = matricola_radio;
					radioDato.ente_id = lettura_salvata.ente_id;
					radioDato.lettura_id = lettura_salvata.lettura_id;
					radioDato.dataora_rilevazione = StringUtils.getDateTimeString();
					radioDato.chiave =  "STATUS";
					radioDato.valore = String.valueOf(status);
					radioDato.uuid = UUID.randomUUID().toString();
					radioDato.descrizione = "Stasus value";
					radioDato.fabbricante = fenletec_model;
					radioDato.save();
					
					ActivityUtils.logRadioData(radioDato);
					
					// Status-derived errors are stored under the same ERROR_APP key as
					// flag-derived ones, so only their values and descriptions set them apart.
					for(DecodedError error : new RadioStatusDecoder().decodeStatus(status, fenletec_model)){
						smat_error += (smat_error.isEmpty() ? "" : ", ") + error.description;
					
						radioDato = new RadioDato();
						radioDato.matricola_radio = matricola_radio;
						radioDato.ente_id = lettura_salvata.ente_id;
						radioDato.lettura_id = lettura_salvata.lettura_id;
						radioDato.dataora_rilevazione = StringUtils.getDateTimeString();
						radioDato.chiave = "ERROR_APP";
						radioDato.valore = String.valueOf(error.code);
						radioDato.uuid = UUID.randomUUID().toString();
						radioDato.descrizione = error.description;
						radioDato.fabbricante = fenletec_model;
						radioDato.save();
						
						ActivityUtils.logRadioData(radioDato);						
					}
				}
			}
		}
	}

	@Override
	public void onBluetoothOff() {
		LogService.enqueueLog(GeaApplication.this, "BLUETOOTH", "Bluetooth status changed to OFF" );
	}

	@Override
	public void onBluetoothOn() {
		LogService.enqueueLog(GeaApplication.this, "BLUETOOTH", "Bluetooth status changed to ON" );
	}

	@Override
	public void onBluetoothTurningOff() {
		LogService.enqueueLog(GeaApplication.this, "BLUETOOTH", "Bluetooth is turning OFF" );
	}

	@Override
	public void onBluetoothTurningOn() {
		LogService.enqueueLog(GeaApplication.this, "BLUETOOTH", "Bluetooth is turning ON" );
	}

	@Override
	public void onConnectionError(final BluetoothDevice bluetoothDevice, String s) {
		// Only logs; no state changes and no user message on a connection error.
		LogService.enqueueLog(GeaApplication.this, "BLUETOOTH", String.format("Bluetooth connection error: bluetoothDevice -> %s - error -> %s", bluetoothDevice.toString(), s ) );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(this);
		
		// NotificationChannel exists only from API 26 (O); older devices skip channel creation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			List<NotificationChannel> channels = new ArrayList<NotificationChannel>();
			channels.add((new NotificationChannel(getString(R.string.messages_notification_channel_id), getString(R.string.messages_notification_channel_title), NotificationManager.IMPORTANCE_DEFAULT)));
			channels.add((new NotificationChannel(getString(R.string.logs_notification_channel_id), getString(R.string.logs_notification_channel_title), NotificationManager.IMPORTANCE_LOW)));

			NotificationManager notManager =  getSystemService(NotificationManager.class);
			notManager.createNotificationChannels(channels);
		}
		
		AppState.loadUserSettings(GeaApplication.this);
		if(BuildConfig.radioModel != RadioModel.NO_RADIO){
			if (BuildConfig.radioModel == RadioModel.MADDALENA) {
				// maddalenaRadio 0 selects MADDALENA_ARROW_COLLECT; any other value selects
				// MADDALENA_UNICO.
				if(AppState.UserSettings.maddalenaRadio==0)
					WalkBySdk.with(this, true, new WalkByBluetooth(this, RadioModel.MADDALENA_ARROW_COLLECT, this));
				else
					WalkBySdk.with(this, true, new WalkByBluetooth(this, RadioModel.MADDALENA_UNICO, this));
			}
			else {
				WalkBySdk.with(this, true, new WalkByBluetooth(this, BuildConfig.radioModel, this));
			}
			// start is called only after WalkBySdk.with has been given the handler, in every radio
			// branch.
			WalkBySdk.Bluetooth().start();
		}
	}

	@Override
	public void onDeviceConnected(final BluetoothDevice bluetoothDevice) {
		LogService.enqueueLog(GeaApplication.this, "BLUETOOTH", String.format("Bluetooth connected: bluetoothDevice -> %s", bluetoothDevice.toString()) );
	}

	@Override
	public void onDeviceDisconnected(final BluetoothDevice bluetoothDevice, final String message) {
		LogService.enqueueLog(GeaApplication.this, "BLUETOOTH", String.format("Bluetooth disconnected: bluetoothDevice -> %s / message -> %s", bluetoothDevice.toString(), message ) );

		if(AppState.UserSettings.volumeSettings.disconnectedBluetoothSound)
			AppUtils.playAlertSound(currentActivity, 150);

		// The Thread serves only as a Runnable; runOnUiThread calls its run() on the UI thread,
		// which dialogs require, and never starts it as a thread.
		currentActivity.runOnUiThread(new Thread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(currentActivity);
				dialog.setTitle("Bluetooth");
				dialog.setMessage("Dispositivo Bluetooth disconnesso");
				dialog.setPositiveButton("OK", null);
				dialog.show();
			}
		}));
	}

	@Override
	public void onErrorLog(String s) {
		LogService.enqueueLog(GeaApplication.this, "BLUETOOTH_DATA", s);
	}

	@Override
	public void onMessageReceived(List<WalkByModel> list, String raw_message) {
		if(list !=null){
			for(WalkByModel walkByModel : list){
				String matricola_radio = walkByModel.getSerial();
				String raw_lettura = walkByModel.getValue();
				
				LogService.enqueueLog(GeaApplication.this, "BLUETOOTH_DATA", String.format("\"Ricevuta lettura da WallkBy con  Matricola: %s - Lettura: %s", matricola_radio, raw_lettura) );
					
				// The SDK value uses a dot as decimal separator and stored readings use a comma:
				// "123.45" becomes "123,45".
				String lettura = raw_lettura.replace(".", ",");

				Lettura letturaApp = ReadingsDAO.getLetturaByMatricolaRadio(matricola_radio);
				if(letturaApp == null) {
					LogService.enqueueLog(GeaApplication.this, "BLUETOOTH_DATA", "Lettura ignorata per matricola non trovata.");
					// This skips only the current model; any models after this one in the same
					// list are still processed.
					continue;
				}
				
				// stato is set to LET further down, so a later message for the same serial is
				// ignored here.
				if(letturaApp.stato.equals("LET") || letturaApp.stato.equals("SPE")) {
					LogService.enqueueLog(GeaApplication.this, "BLUETOOTH_DATA", "Lettura ignorata perché già eseguita.");
					continue;
				}
				
				if(letturaApp.guasto_metrologico > 0){
					LogService.enqueueLog(GeaApplication.this, "BLUETOOTH_DATA", "Lettura ignorata perché GUASTO METROLOGICO");
					continue;
				}
				
				// Creates the shared gpsHelper the first time a reading is accepted, if nothing
				// has set it yet.
				if(AppState.gpsHelper == null)
					AppState.gpsHelper = new BluetoothSession(getApplicationContext(), null);

				letturaApp.raw_message = raw_message;
				letturaApp.data_lettura = StringUtils.getDateString();
				letturaApp.stato = "LET";
				letturaApp.telelettura = 1;
				// Puts the tag in front of any existing note: "abc" becomes "[LETTURA WALKBY] -
				// abc", and a blank note becomes just the tag.
				letturaApp.nota = "[LETTURA WALKBY]" + (StringUtils.isBlank(letturaApp.nota) ? "" : " - " + letturaApp.nota);

				for(LetturaRilevazione rilevazione : letturaApp.Rilevazioni){
					rilevazione.ora_lettura = StringUtils.getTimeString();
					rilevazione.lettura = lettura;

					// Recomputed from the same value for each rilevazione, so the result is the
					// same for all: blank gives "N", otherwise "E"; with no rilevazioni,
					// lettura_eseguita keeps its old value.
					if(!lettura.trim().isEmpty()){
						letturaApp.lettura_eseguita = "E";
					} else {
						letturaApp.lettura_eseguita = "N";
					}

					rilevazione.save();
				}

				// The rilevazioni were saved one by one in the loop; the parent then goes to
				// ReadingHelper.saveReading before its own save.
				ReadingHelper.saveReading(letturaApp);

				letturaApp.save();

				ActivityUtils.logReading(letturaApp);

				// Listeners receive the updated lettura_id under the "id" extra; a local broadcast
				// stays within this app.
				Intent broadcastIntent = new Intent("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED");
				broadcastIntent.putExtra("id", letturaApp.lettura_id);
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);

				if(AppState.UserSettings.volumeSettings.letturaSound)
					AppUtils.playAlertSound(getApplicationContext(), 100);
			}
		}
	}
	
	@Override
	public void onTerminate() {
		// Disconnects before stopping the SDK, only in radio builds, mirroring the start in
		// onCreate.
		if(BuildConfig.radioModel != RadioModel.NO_RADIO) {
			WalkBySdk.Bluetooth().disconnect();
			WalkBySdk.Bluetooth().stop();
		}
		super.onTerminate();
	}
	

	@Override
	public void onUserDeniedActivation() {
		// Only logs the refusal; no retry or prompt follows.
		LogService.enqueueLog(GeaApplication.this, "BLUETOOTH", "Bluetooth user denied activation" );
	}
}
