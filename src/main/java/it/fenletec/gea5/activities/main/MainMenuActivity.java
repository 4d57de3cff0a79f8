/*
 * Main menu that gates startup and hosts navigation. onCreate exits on failed integrity checks,
 * deletes most shared-preference files, then requests any missing runtime permissions. Once all
 * are granted, either at once or in onRequestPermissionsResult, startMainUi builds the layout,
 * cleans old data, applies the kill-switch flag and covers the menu with the PIN lock. onResume
 * checks activation and Play Services, starts the tracker and, on radio builds, pushes the locally
 * stored encryption keys to the WalkBy SDK and registers for its Bluetooth callbacks, which
 * onPause releases. The flag fields keep these steps from running twice.
 */
package it.fenletec.gea5.activities.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.core.content.ContextCompat;

import app.core.ActivityUtils;
import it.fenletec.gea5.common.ServerAddress;
import app.core.AppMode;
import app.core.AppState;
import app.core.AppUtils;
import app.core.BluetoothSession;
import app.core.DialogUtils.MessageType;
import core.SyncStarter;
import app.core.TrackerScheduler;

import it.fenletec.gea5.BuildConfig;

import app.rest.GeaBombApi;
import app.rest.RestClient;

import com.google.android.gms.common.GoogleApiAvailability;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import security.AppIntegrity;
import app.prefs.EncryptedPreferences;

import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.activities.admin.AdminActivity;
import it.fenletec.gea5.activities.lockpin.LockPinActivity;
import it.fenletec.gea5.activities.maintenance.MaintenanceActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.activities.statistics.StatisticsActivity;
import it.fenletec.gea5.activities.usersettings.UserSettingsActivity;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.smat.R;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothConnectionCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.version.AppVersion;

import app.ui.BaseActivity;

import com.google.common.collect.Iterables;

import androidx.core.app.ActivityCompat;

import app.ui.dialogs.BluetoothDiscoveryDialog;
import app.ui.dialogs.TaskProgressDialog;

import it.fenletec.gea5.rest.entities.BaseResponseResult;

import app.sync.ActivityOperationsDownloadTask;
import app.sync.ActivityUploadSync;
import app.sync.AlertsDownloadTask;
import app.sync.AppaltiDownloadTask;
import app.sync.CaricoTerminaleDownloadTask;
import app.sync.CatalogoDownloadTask;
import app.sync.CategorieCatalogoDownloadTask;
import app.sync.ConfigDownloadSync;
import app.sync.ConfigurazioneCensimentoPreseDownloadTask;
import app.sync.CounterDownloadSync;
import app.sync.DiagnosticsDownloadSync;
import app.sync.EntityDownloadSync;
import app.sync.ExtraReadingsUploadTask;
import app.sync.FcmTokenSyncTask;
import app.sync.FcmTokenUploadSync;
import app.sync.FormDownloadSync;
import app.sync.GeaSystemDownloadTask;
import app.sync.LetturistaDownloadTask;
import app.sync.LocazioneDownloadTask;
import app.sync.MagazzinoConsumabiliDownloadTask;
import app.sync.MagazzinoDownloadTask;
import app.sync.MagazzinoUploadTask;
import app.sync.MessagesDownloadTask;
import app.sync.ProcessingDownloadSync;
import app.sync.PuntiErogazioneSyncTask;
import app.sync.RadioDataUploadSync;
import app.sync.ReadingsSyncTask;
import app.sync.ReadingsUploadJob;
import app.sync.SealDownloadSync;
import app.sync.SegnalazioniDownloadTask;
import app.sync.SottoSegnalazioniDownloadTask;
import app.sync.SupplyPointUploadSync;
import app.sync.SyncTask;
import app.sync.TipoRilevazioneDownloadTask;
import app.sync.VersionLogTask;

import it.fenletec.wmbus.config.RadioModel;

public class MainMenuActivity extends BaseActivity implements WalkByBluetoothConnectionCallBack{
	/**
	 * Looked up in updateVersionLabel. refreshTerminalNumber reuses it and writes to it only after
	 * that lookup has happened.
	 */
	private TextView terminalNumberView;
	/**
	 * Cleared in onCreate and replaced in onResume with the map read from the local database
	 * before being handed to the SDK.
	 */
	private Map<String, String> encryptionKeys;
	/**
	 * True while permission request 2510 is outstanding. onResume skips activation and tracker
	 * start while it is set, and onRequestPermissionsResult runs those steps itself once
	 * everything is granted.
	 */
	private boolean permissionsPending = false;
	/**
	 * Set when ActivationActivity is launched with request 123. It stays true until that request
	 * returns RESULT_OK, so onResume does not launch the activation screen again meanwhile.
	 */
	private boolean activationRunning;
	// Track whether GooglePlayServices dialog is already shown
	private boolean playServicesDialogShown;
	
	/**
	 * Asks the check server whether this device may run and keeps the answer in the encrypted
	 * GEA_BOMB flag. The stored flag is applied on both success and failure, so the last answer
	 * persists offline: once the server replies isSuccess=false, the flag becomes true and every
	 * later start exits, even without a network.
	 */
	private void checkKillSwitch(){
		final EncryptedPreferences killSwitchPrefs = new EncryptedPreferences(this, getString(R.string.preference_gea));
		Call<BaseResponseResult> apiCall =
				RestClient.createServiceForUrl(this, ServerAddress.Check.getCheckServerAddress(), GeaBombApi.class, false)
						.fetchGeaBomb(AppState.Dispositivo.azienda_desc, AppState.DeviceUUID);
		apiCall.enqueue(new Callback<BaseResponseResult>() {
			@Override
			public void onResponse(Call<BaseResponseResult> call, Response<BaseResponseResult> response) {
				if(response.isSuccessful()){
					// Stores the negation of isSuccess: true from the server means continue (flag
					// false), and false means terminate (flag true).
					killSwitchPrefs.putBoolean("GEA_BOMB", !response.body().isSuccess);
				}
				
				if(killSwitchPrefs.getBoolean("GEA_BOMB", Boolean.FALSE)) {
					java.lang.System.exit(0);
				}
			}

			@Override
			public void onFailure(Call<BaseResponseResult> call, Throwable t) {
				if(killSwitchPrefs.getBoolean("GEA_BOMB", Boolean.FALSE)) {
					java.lang.System.exit(0);
				}
			}
		});
	}
	 
	/**
	 * On a first call it loads the device row by DeviceUUID when AppState lacks it. It launches
	 * activation when the first-activation preference is unset, no device row exists, or attivo is
	 * zero or less; otherwise it goes on to the Play Services check. While activation is running,
	 * each call only re-checks Play Services.
	 */
	private void checkActivation() {
		if (!activationRunning) {
			activationRunning = true;
			// The preference file name ends in _preferences_crypt, so the cleanup loop in
			// onCreate, which keeps names containing "crypt", leaves this flag in place.
			EncryptedPreferences preferences =
				new EncryptedPreferences(this, this.getPackageName() + "_preferences_crypt");
			if(AppState.Dispositivo == null) {
				AppState.Dispositivo = CommonsDAO.getDispositivoById(AppState.DeviceUUID);
			}

			if (!preferences.getBoolean("pref_first_activation", Boolean.FALSE)
				|| AppState.Dispositivo == null || AppState.Dispositivo.attivo <= 0) {
				Intent i = new Intent(this, ActivationActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult(i, 123);
			} else {
				activationRunning = false;
				checkPlayServices();
			}
		} else {
			checkPlayServices();
		}
	}

	/**
	* Check if GooglePlayServices are available and if not show a dialog to download the application(s)
	*/
	private void checkPlayServices() {
		// If the dialog is already shown return
		if (playServicesDialogShown) {
			return;
		}
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		// Any result other than 0 (available) leads to the fix dialog below.
		int checkResult = googleApiAvailability.isGooglePlayServicesAvailable(this);
		// The same code is handled in onActivityResult, which clears the shown flag and checks
		// again after the user leaves the fix flow.
		int requestCode = 2511;
		// 0 means the services are available
		if (checkResult != 0) {
			// Set before showing, so repeated onResume calls do not stack dialogs. Only the 2511
			// result clears it.
			playServicesDialogShown = true;
			Dialog playServicesFixDialog = googleApiAvailability.getErrorDialog(this, checkResult, requestCode);
			// Not cancelable, so the user cannot dismiss it with back and skip the fix flow.
			playServicesFixDialog.setCancelable(false);
			playServicesFixDialog.show();
		}
	}

	/**
	 * The wait dialog covers the two cleanup calls, which run on the calling thread, and is hidden
	 * right after they return.
	 */
	private void initializeSession(){
		showWaitDialog();
		// Removing old log files and old data no longer used
		AppUtils.deleteOldLogsAndImages(getApplicationContext());
		AppUtils.deleteOldData(getApplicationContext());
		hideProgress();
	}
	
	/**
	 * Runs first in startMainUi because loadAppContext creates AppState.gpsHelper, which this
	 * method and the later tracker calls use. Any exception is shown as an alert rather than
	 * stopping startMainUi.
	 */
	private void requestBatteryExemption(){
		try {
			AppState.loadAppContext(this);
			// Starting BluetoothSession if possible
			if (!AppState.gpsHelper.isGpsEnabled()) {
				// The session starts only when the tracker is not already enabled, to avoid
				// starting it twice; AppState.loadAppContext must run first so the tracker exists.
				BluetoothSession.showGpsDisabledDialog(this);
			}
			// Ask user to allow application to ignore battery optimization
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// isIgnoringBatteryOptimizations exists only from API 23, hence the version check.
				// The system prompt opens only while the app is not yet exempt.
				PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
				if(!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
					Intent batteryIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,Uri.parse("package:"+getPackageName()));
					startActivity(batteryIntent);
				}
			}
		} catch(Exception e) {
			showException(e, MessageType.Alert);
		}
	}

	private void updateVersionLabel() {
		terminalNumberView = (TextView) findViewById(R.id.main_terminal_number_value);
		
		String build = "";
		// Stays 0 if the package lookup fails, which gives a label such as "V. 0 …".
		int version = 0;
		
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			build = packageInfo.versionName;
			version = packageInfo.versionCode;
		} catch(Exception e) {
			logError(e);
		}

		// The label is "V. <versionCode> <buildName> - <radio label>". MADDALENA builds add a
		// suffix: the first one when maddalenaRadio is 0, the second otherwise. For example,
		// versionCode 42 on a MADDALENA build with maddalenaRadio 0 gives "V. 42 <buildName> -
		// <label>" followed by the first suffix.
		RadioModel brandColor = BuildConfig.radioModel;
		if(brandColor == RadioModel.MADDALENA) {
			if (AppState.UserSettings.maddalenaRadio == 0) {
				setViewText(R.id.mainTxtVersion, "V. " + version + " " + BuildConfig.buildName.value + " - " + brandColor.label + " (Arrow Collect)");
			} else {
				setViewText(R.id.mainTxtVersion, "V. " + version + " " + BuildConfig.buildName.value + " - " + brandColor.label + " (UniCo)");
			}
		} else {
			setViewText(R.id.mainTxtVersion, "V. " + version + " " +  BuildConfig.buildName.value + " - " + brandColor.label);
		}

		// The terminal number stays blank until a reader has been loaded.
		if(AppState.Letturista!=null){
			terminalNumberView.setText(""+AppState.Letturista.letturista_numero);
		}
	}

	/// WalkBy Connection

	@Override
	public void onBluetoothOn() {
		// Each SDK callback routes its label update through runOnUiThread, so the view is touched
		// only on the UI thread, whichever thread calls in.
		runOnUiThread(this::showBluetoothOnState);
	}

	@Override
	public void onBluetoothOff() {
		runOnUiThread(this::showBluetoothOffState);
	}

	/**
	 * Transitional states and a refused activation leave the label as it is.
	 */
	@Override
	public void onBluetoothTurningOn() {
	}

	@Override
	public void onBluetoothTurningOff() {
	}

	@Override
	public void onDeviceConnected(BluetoothDevice device) {
		runOnUiThread(this::showConnectedState);
	}

	@Override
	public void onDeviceDisconnected(BluetoothDevice device, String reason) {
		runOnUiThread(this::showDisconnectedState);
	}

	@Override
	public void onConnectionError(BluetoothDevice device, String reason) {
		runOnUiThread(this::showConnectionError);
	}

	@Override
	public void onUserDeniedActivation() {
	}


	/**
	 * Listener for the discovery dialog. A null selection is ignored. The device is stored in the
	 * application object before connecting, and the outcome arrives through the connection
	 * callbacks above.
	 */
	private void connectWalkByDevice(BluetoothDevice device) {
		if (device != null) {
			((GeaApplication)getApplicationContext()).setWalkByDevice(device);
			WalkBySdk.Bluetooth().connect(device);
		}
	}


	private void showConnectedState() {
		TextView textView = findViewById(R.id.walk_by);
		// The walk_by format string receives one status word; the same pattern is used by the four
		// state methods below.
		textView.setText(String.format(
				getString(R.string.walk_by),"CONNESSO"));
	}

	private void showDisconnectedState() {
		TextView textView = findViewById(R.id.walk_by);
		textView.setText(String.format(
				getString(R.string.walk_by),"DISCONNESSO"));
	}


	private void showBluetoothOnState() {
		TextView textView = findViewById(R.id.walk_by);
		textView.setText(String.format(
				getString(R.string.walk_by), "BLUETOOTH ON"));
	}


	private void showBluetoothOffState() {
		TextView textView = findViewById(R.id.walk_by);
		textView.setText(String.format(
				getString(R.string.walk_by), "BLUETOOTH OFF"));
	}

	private void showConnectionError() {
		TextView textView = findViewById(R.id.walk_by);
		// A connection error shows the same text as a plain disconnect.
		textView.setText(String.format(
				getString(R.string.walk_by), "DISCONNESSO"));
	}

	/**
	 * Called only for NO_RADIO builds, from onResume, to disable the WalkBy button.
	 */
	private void disableWalkByButton() {
		Button walkByButton = findViewById(R.id.walk_by);
		walkByButton.setEnabled(false);
	}

	/**
	 * Entered from onCreate when every permission is already granted, from
	 * onRequestPermissionsResult, and from a RESULT_OK for request 5100. The content view must be
	 * set before updateVersionLabel looks up its views. The lock screen starts last, so it appears
	 * over the finished menu.
	 */
	private void startMainUi() {
		//setup UI
		setContentView(R.layout.activity_main_menu);
		
		// First time setup content
		AppState.mainActivity = this;

		// Starting BluetoothService
		requestBatteryExemption();

		// Update UI Version labels
		updateVersionLabel();

		// Session
		initializeSession();

		checkKillSwitch();

		startActivity(new Intent(this, LockPinActivity.class));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		isMainActivity = true;
		super.onCreate(savedInstanceState);

		//Integrity check
		if(AppIntegrity.isCompromised()){
			// The process ends immediately when the integrity check reports a compromise.
			System.exit(0);
		}

		// Only A2A-mode builds verify the installation. A failed verification or an IOException
		// during it also ends the process.
		if (BuildConfig.mode609 == AppMode.A2A) {
			try {
				if (!AppIntegrity.verifyInstall(this)) {
					System.exit(0);
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(0);
			}
		}

		/// clear app preferences
		File sharedPreferencesFolder = new File(getApplicationInfo().dataDir, "shared_prefs");
		// Starts empty, so the loop does nothing when the folder is missing or is not a directory.
		String[] prefFileNames = new String[0];
			if (sharedPreferencesFolder.exists() && sharedPreferencesFolder.isDirectory()) {
			prefFileNames = sharedPreferencesFolder.list();
		}
		// Keeps files whose names contain "google", "crypt" or "Firebase" (case-sensitive) and
		// deletes every other one, both through EncryptedPreferences and on disk. For example,
		// "settings.xml" triggers deletePreferences("settings") and then removal of the file.
		for (String prefFileName : prefFileNames) {
			if  (prefFileName.contains("google")  ||
					prefFileName.contains("crypt") ||
					prefFileName.contains("Firebase")) {
				continue;
			} else {
				EncryptedPreferences.deletePreferences(this, prefFileName.replace(".xml",""));
				File pref = new File(getApplicationInfo().dataDir, "shared_prefs/" + prefFileName);
				pref.delete();
			}
		}

		encryptionKeys = null;

		final String[] permissions;

		// Above Android R, the three Bluetooth runtime permissions are requested instead of
		// WRITE_EXTERNAL_STORAGE.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			permissions = new String[]{
					Manifest.permission.CAMERA,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.BLUETOOTH_ADVERTISE,
			};
		} else {
			permissions =
				new String[] {
						Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO
				};
		}

		final List<String> permissionsToRequest = new ArrayList<>();

		for (String permission : permissions) {
			// 0 is Permission Granted
			if (ContextCompat.checkSelfPermission(this, permission) != 0) {
				permissionsToRequest.add(permission);
			}
		}

		// When nothing is missing, the UI starts at once. Otherwise the request goes out with code
		// 2510, and startup continues in onRequestPermissionsResult.
		if (permissionsToRequest.isEmpty()) {
			startMainUi();
			TrackerScheduler.scheduleTracker(MainMenuActivity.this);
		} else {
			permissionsPending = true;
			ActivityCompat.requestPermissions(this, Iterables.toArray(permissionsToRequest, String.class), 2510);
		}

		ActivityUtils.logActivityNavigation(MainMenuActivity.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Disable the WalkBy button if the brandColor is NO_RADIO
		if (BuildConfig.radioModel == RadioModel.NO_RADIO) {
			try {
				// Guarded so that a failure while disabling the button is only logged and the rest
				// of onResume still runs.
				runOnUiThread(this::disableWalkByButton);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
			}
		}
		(new SyncStarter(this)).start();

		// These steps wait while permissions are pending. The tracker starts only if
		// loadAppContext has created it and it is not already running.
		if(!permissionsPending){
			checkActivation();

			refreshTerminalNumber();
			BluetoothSession tracker = AppState.gpsHelper;
			if((tracker!=null) &&
					(!tracker.isActive())){
				AppState.gpsHelper.start();
			}
		}
			// For radio builds, the SDK's keys are deleted before the database keys are set, so
			// the SDK holds only the current local set.
			if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
				// Fetching Encryption Keys from local DB
				Map<String, String> keys = CommonsDAO.getEncryptionKeys();
				AppUtils.logStep(this, "GEA_STEP", "LETTURA CHIAVI DA DB LOCALE " + keys.size());
				// Cleaning SDK encryption keys
				WalkBySdk.Bluetooth().deleteEncryptionKeys();
				// Updating SDK encryptionKeys
				if(encryptionKeys == null || encryptionKeys != keys) {
					// The field is updated to the fresh map and its size is logged before being
					// passed on.
					encryptionKeys = keys;
					AppUtils.logStep(this, "GEA_STEP", "CHIAVI " + encryptionKeys.size());
				}
				// A failure setting the keys is only logged; callback registration and the label
				// update still happen.
				try {
					// Setting new encryption keys
					WalkBySdk.Bluetooth().setEncryptionKeys(encryptionKeys);
					AppUtils.logStep(this, "GEA_STEP", "PASSAGGIO CHIAVI ALL'SDK");
				} catch (Exception e) {
					Log.e("ERROR", e.toString());
				}
				// Registered here and unregistered in onPause, so callbacks reach the menu only
				// while it is in the foreground.
				WalkBySdk.Bluetooth().registerUiConnectionCallback(this);
				TextView walkByText = (Button) findViewById(R.id.walk_by);
				// Guards against a layout without the view, as before startMainUi has set the menu
				// layout. The text is BLUETOOTH OFF, or CONNESSO or DISCONNESSO depending on the
				// SDK connection state.
				if (walkByText != null) {
					walkByText.setText(String.format(
							getString(R.string.walk_by),
							WalkBySdk.Bluetooth().bluetoothOn() ? (WalkBySdk.Bluetooth().bluetoothConnected() ? "CONNESSO" : "DISCONNESSO") : "BLUETOOTH OFF"));
				}
			}

	}

	/**
	 * Queues the upload tasks first and the downloads after them, then hands the list to
	 * TaskProgressDialog. syncReadings reaches only ReadingsUploadJob: it is true from the
	 * send-all button and false from the readings-only button.
	 */
	private void startDataSync(boolean syncReadings) {
		// Send FCM token
		List<SyncTask> tasks = new ArrayList<SyncTask>();
		FcmTokenUploadSync fcmUploadTask = new FcmTokenUploadSync(this, "fcm_token", "Invio token FCM…");
		tasks.add(fcmUploadTask);

		tasks.add(new FcmTokenSyncTask(this, "aborted-reading", "Controllo letture annullate", false));

		// Send local data to server
		SyncTask readingsUploadTask = new ReadingsUploadJob(this, "letture-upload", "Invio letture…", false, syncReadings);
		tasks.add(readingsUploadTask);
		tasks.add(new ExtraReadingsUploadTask(this, "letture-extra-upload", "Invio letture extra…"));
		tasks.add(new SupplyPointUploadSync(this, "prese", "Invio prese…"));
		tasks.add(new ActivityUploadSync(this, "attivita", "Invio attività…"));
		tasks.add(new RadioDataUploadSync(this, "radiodati", "Invio radio dati…"));
		tasks.add(new MagazzinoUploadTask(this, "update-magazzino", "Invio informazioni magazzino…"));
		// Receive data from server

		tasks.add(new LetturistaDownloadTask(this, "letturista", "Download letturista…"));
		tasks.add(new AppaltiDownloadTask(this, "appalti", "Download appalti…"));
		tasks.add(new CatalogoDownloadTask(this, "cataloghi", "Download cataloghi…"));
		tasks.add(new CategorieCatalogoDownloadTask(this, "categorie_cataloghi", "Download categorie cataloghi…"));
		tasks.add(new ConfigDownloadSync(this, "configurazioni", "Download configurazioni…"));
		tasks.add(new ConfigurazioneCensimentoPreseDownloadTask(this, "configurazioni_censimento_prese", "Download configurazioni censimento prese…"));
		tasks.add(new CounterDownloadSync(this, "contatori", "Download contatori…"));
		tasks.add(new DiagnosticsDownloadSync(this, "diagnostiche", "Download diagnostiche…"));
		tasks.add(new EntityDownloadSync(this, "enti", "Download enti…"));
		tasks.add(new SealDownloadSync(this, "fascette", "Download fascette…"));
		tasks.add(new ProcessingDownloadSync(this, "lavorazioni", "Download lavorazioni…"));
		tasks.add(new LocazioneDownloadTask(this, "locazioni", "Download locazioni…"));
		tasks.add(new MagazzinoDownloadTask(this, "magazzino", "Download magazzino…"));
		tasks.add(new MagazzinoConsumabiliDownloadTask(this, "magazzino-consumabili", "Download magazzino consumabili…"));
		tasks.add(new MessagesDownloadTask(this, "messaggi", "Download messaggi…"));
		tasks.add(new ActivityOperationsDownloadTask(this, "operazioni", "Download operazioni…"));
		tasks.add(new PuntiErogazioneSyncTask(this, "punti_presa", "Download punti_presa…"));
		tasks.add(new SegnalazioniDownloadTask(this, "segnalazioni", "Download segnalazioni…"));
		tasks.add(new SottoSegnalazioniDownloadTask(this, "sotto_segnalazioni", "Download sotto segnalazioni…"));
		tasks.add(new GeaSystemDownloadTask(this, "system", "Download dati di sistema…"));
		tasks.add(new TipoRilevazioneDownloadTask(this, "tipi_rilevazione", "Download tipi rilevazione…"));
		tasks.add(new CaricoTerminaleDownloadTask(this, "carichi_terminali", "Download carichi…"));
		tasks.add(new FormDownloadSync(this, "form", "Download form…"));
		tasks.add(new AlertsDownloadTask(this, "alert", "Download alert…"));
		tasks.add(new ReadingsSyncTask(this, "letture", "Download letture…", false));

		// The dismiss listener reschedules the tracker, restarts gpsHelper with a stop then start,
		// and launches a new SyncStarter. It assumes gpsHelper was already created by
		// loadAppContext.
		TaskProgressDialog manager = new TaskProgressDialog();
		manager.setTasks(tasks);
		// Start tasks
		manager.show(getSupportFragmentManager(), "tasksProgressDialog");
		
		manager.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				TrackerScheduler.scheduleTracker(MainMenuActivity.this);

		        // Stop then start restarts the tracker after sync, and assumes AppState.gpsHelper
		        // was created by AppState.loadAppContext.
		        AppState.gpsHelper.stop();
		        AppState.gpsHelper.start();
				
				(new SyncStarter(MainMenuActivity.this)).start();
				
			}
		});
	}

	/**
	 * Looks the view up again only if updateVersionLabel has already set it. While it is null,
	 * nothing is shown.
	 */
	private void refreshTerminalNumber(){
		if(terminalNumberView!=null){
			terminalNumberView = (TextView) findViewById(R.id.main_terminal_number_value);
		}
		
		if(AppState.Letturista!=null && terminalNumberView!=null){
			terminalNumberView.setText(""+AppState.Letturista.letturista_numero);
		}
	}

	/**
	 * Back is ignored, so the menu cannot be left this way; the app closes through CLOSE_APP
	 * instead.
	 */
	@Override
	public void onBackPressed() {
		// Do Nothing...
	}


    @Override
    protected void onPause() {
        // Releases the callback registered in onResume, so a paused menu gets no label updates.
        super.onPause();
        // Release WalkCallback
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            WalkBySdk.Bluetooth().unregisterUiConnectionCallback();
        }
    }

	public void mainBtnMaintenanceClick(View view) {
		// Each navigation button shows launch failures as an alert instead of crashing the menu.
		try {
			AppUtils.logStep(this, "GEA_STEP", "APERTURA_MANUTENZIONE");
			startActivity(new Intent(this, MaintenanceActivity.class));
		} catch(Exception e) {
			showException(e, MessageType.Alert);
		}
	}
    
    public void mainBtnAdminClick(View view) {
    	try {
    		AppUtils.logStep(this, "GEA_STEP", "APERTURA_AMMINISTRAZIONE");
			// Started for a result so that a CLOSE_APP action coming back from administration ends
			// the app in onActivityResult.
			startActivityForResult(new Intent(this, AdminActivity.class), 0);
		} catch (Exception e) {
			showException(e, MessageType.Alert);
		}
    }
    
    public void mainBtnReadingsClick(View view) {
    	try {
			AppUtils.logStep(this, "GEA_STEP", "APERTURA_LETTURE");
    		startActivity(new Intent(this, ViewPagerActivity.class));
		} catch (Exception e) {
			showException(e, MessageType.Alert);
		}
    }
    
    public void mainBtnStatisticsClick(View view) {
    	try {
    		startActivity(new Intent(this, StatisticsActivity.class));
		} catch (Exception e) {
			showException(e, MessageType.Alert);
		}
    }
    
    public void mainBtnUserSettingsClick(View view) {
    	try {
    		startActivity(new Intent(this, UserSettingsActivity.class));
		} catch (Exception e) {
			showException(e, MessageType.Alert);
		}
    }

	public void mainBtnWalkBy(View view) {
		// The discovery dialog opens only when enable reports true. The chosen device goes to
		// connectWalkByDevice.
		boolean enabled = WalkBySdk.Bluetooth().enable(this);
		if(enabled){
			BluetoothDiscoveryDialog discoveryDialog = new BluetoothDiscoveryDialog();
			discoveryDialog.setListener(this::connectWalkByDevice);
			discoveryDialog.show(getSupportFragmentManager(), "discoveringDialog");
		}
	}
    
    public void mainBtnSyncClick(View view) {
    	// The sync dialog offers three choices. Send-all logs TRASMISSIONE_COMPLETA and calls
    	// startDataSync(true). Readings-only logs TRASMISSIONE_SENZA_NON_LETTURE and calls
    	// startDataSync(false). No does nothing.
    	Builder builder = AppUtils.buildAlertDialog(this, R.string.main_menu_sync, R.string.alert_sync_message, true, true);
		builder.setPositiveButton(getResources().getString(R.string.alert_sync_yes_all), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The version log needs the reader number, so it is skipped when no reader is
				// loaded, but the sync still runs.
				if (AppState.Letturista != null) {
					new VersionLogTask(getApplicationContext(), "trasmissione_completa", "Upload App Version...",
							AppVersion.TRASMISSIONE_COMPLETA, Integer.toString(AppState.Letturista.letturista_numero)).execute();
				}
				startDataSync(true);
			}
		});
		
		builder.setNeutralButton(getResources().getString(R.string.alert_sync_yes_only_readings), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (AppState.Letturista != null) {
					new VersionLogTask(getApplicationContext(), "trasmissione_senza_non_letture", "Upload App Version...",
							AppVersion.TRASMISSIONE_SENZA_NON_LETTURE, Integer.toString(AppState.Letturista.letturista_numero)).execute();
				}
				startDataSync(false);
			}
		});
		
		builder.setNegativeButton(getResources().getString(R.string.std_no), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// DO NOTHING...
			}
		});
		
		builder.show();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	try {
			super.onActivityResult(requestCode, resultCode, data);

			// CLOSE_APP is checked before any request code, so it wins for every child activity.
			// The result is set before finishing so a caller sees the same action, and then the
			// process exits.
			if ((data != null) && (data.getAction() != null) && (data.getAction().equals("CLOSE_APP"))) {
				setResult(Activity.RESULT_OK, new Intent("CLOSE_APP"));
				finish();
				java.lang.System.exit(0);
			} else if (requestCode == 5100) {
				if (resultCode == Activity.RESULT_OK) {
					startMainUi();
				}
			} else if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
				activationRunning = false;
			} else if (requestCode == 2511) {
				playServicesDialogShown = false;
				checkPlayServices();
			}
    	} catch(Exception e) {
    		showException(e, MessageType.Alert);
    	}
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 2510: {
				List<String> stillRequiredPermissions = new ArrayList<>();
				// Collects each permission whose matching grant result is not granted. For
				// example, camera granted and location denied gives [ACCESS_FINE_LOCATION], which
				// leads to the closing dialog.
				for (int i = 0; i < grantResults.length; i ++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						stillRequiredPermissions.add(permissions[i]);
					}
				}
				if (stillRequiredPermissions.isEmpty()) {
					// Runs the onCreate startup together with the steps onResume skipped while
					// permissions were pending.
					permissionsPending = false;
					startMainUi();
					TrackerScheduler.scheduleTracker(this);
					checkActivation();

					refreshTerminalNumber();
					BluetoothSession tracker = AppState.gpsHelper;
					if ((tracker != null) && (!tracker.isActive())) {
						AppState.gpsHelper.start();
					}
				} else {
					// The dialog is not cancelable, and its only button finishes the menu and ends
					// the process.
					new Builder(this).setTitle(R.string.permissions_dialog_title).setMessage(R.string.permissions_dialog_message).setCancelable(false).setPositiveButton(android.R.string.ok, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
							java.lang.System.exit(0);
						}
					}).show();
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}
}
