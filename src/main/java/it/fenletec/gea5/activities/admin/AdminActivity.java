/*
 * Admin screen offering a terminal-number change, queries, messages and a full data refresh. The
 * terminal change and query go through a password dialog: the button handler stores the clicked
 * view id in selectedButtonId, and onConfirm later branches on it. The refresh asks for
 * confirmation, then shows a TaskProgressDialog with an ordered list of sync tasks. When that
 * dialog is dismissed, tracking is rescheduled, the GPS helper is restarted and SyncStarter
 * begins. The terminal-number change sends the typed number through a LetturistaNumberUploadTask
 * and reports the outcome in an alert.
 */
package it.fenletec.gea5.activities.admin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import app.ui.BaseActivity;

import app.core.ActivityUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.AppUtils.ConfirmListener;
import app.core.DialogUtils;
import core.SyncStarter;
import app.core.TrackerScheduler;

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
import app.sync.DeviceDataDeleteTask;
import app.sync.DiagnosticsDownloadSync;
import app.sync.EntityDownloadSync;
import app.sync.ExtraReadingsUploadTask;
import app.sync.FcmTokenSyncTask;
import app.sync.FcmTokenUploadSync;
import app.sync.FormDownloadSync;
import app.sync.GeaSystemDownloadTask;
import app.sync.LetturistaDownloadTask;
import app.sync.LetturistaNumberUploadTask;
import app.sync.LocazioneDownloadTask;
import app.sync.MagazzinoConsumabiliDownloadTask;
import app.sync.MagazzinoDownloadTask;
import app.sync.MagazzinoUploadTask;
import app.sync.MessagesDownloadTask;
import app.sync.ProcessingDownloadSync;
import app.sync.PuntiErogazioneSyncTask;
import app.sync.ReadingsSyncTask;
import app.sync.ReadingsUploadJob;
import app.sync.SealDownloadSync;
import app.sync.SegnalazioniDownloadTask;
import app.sync.SottoSegnalazioniDownloadTask;
import app.sync.SupplyPointUploadSync;
import app.sync.SyncTask;
import app.sync.TipoRilevazioneDownloadTask;
import app.sync.VersionLogTask;

import app.ui.dialogs.TaskProgressDialog;

import it.fenletec.gea5.activities.message.MessagesActivity;
import it.fenletec.gea5.activities.query.QueryActivity;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.List;

import app.version.AppVersion;

import state.DoneState;
import state.SuccessState;
import state.TaskState;

public class AdminActivity extends BaseActivity implements ConfirmListener {

	/**
	 * Holds the id of the last button that opened the password dialog. onConfirm reads it, and any
	 * id other than the two it handles does nothing.
	 */
	private int selectedButtonId;

	public void adminBtnCancelClick(View view) {
		finish();
	}

	private static void cancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Builds a number picker preset to the current reader's letturista_numero and limited to 0
	 * through 1000. It is shown in a non-cancelable dialog whose OK button sends the change.
	 */
	private void showChangeTerminalDialog() {
		NumberPicker picker = new NumberPicker(this);
		picker.setMaxValue(1000);
		picker.setMinValue(0);
		picker.setValue(AppState.Letturista.letturista_numero);

		// The picker's inner EditText is looked up so that its keyboard is numeric. OK also sends
		// this field's text rather than picker.getValue().
		final EditText editText = findEditText(picker);
		editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

		// The 50 by 50 pixel params size the outer container; the picker itself is added centered
		// with wrap-content params.
		RelativeLayout.LayoutParams pickerContainerParams = new RelativeLayout.LayoutParams(50, 50);
		RelativeLayout.LayoutParams buttonContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout pickerContainer = new RelativeLayout(this);
		pickerContainer.setLayoutParams(pickerContainerParams);
		pickerContainer.addView(picker, buttonContainerParams);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getResources().getString(R.string.alert_change_terminal_number));
		dialogBuilder.setView(pickerContainer);
		dialogBuilder.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.std_ok), (d, which) -> sendTerminalNumberChange(editText, d, which))
				.setNegativeButton(getResources().getString(R.string.std_cancel), (d, which) -> cancelDialog(d, which));

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();

		// Focus is requested after show so that the text field is focused in the visible dialog.
		editText.requestFocus();

	}

	/**
	 * Searches nested view groups depth-first and returns the first EditText found in child order,
	 * or null if there is none.
	 */
	private EditText findEditText(ViewGroup container) {
		int count = container.getChildCount();

		for (int i = 0; i < count; i++) {
			View view = container.getChildAt(i);

			if (view instanceof ViewGroup) {
				EditText found = findEditText((ViewGroup) view);
				if (found != null) {
					return found;
				}
			} else if (view instanceof EditText) {
				return (EditText) view;
			}
		}
		return null;
	}

	/**
	 * Runs when the sync dialog is dismissed: tracking is rescheduled and the GPS tracker restarted,
	 * then the automatic sync starts.
	 */
	private void clearLocalData(DialogInterface dialog) {
		TrackerScheduler.scheduleTracker(this);
		AppState.gpsHelper.stop();
		AppState.gpsHelper.start();
		new SyncStarter(this).start();
	}

	/**
	 * Runs after the user confirms the refresh. When a reader is loaded, a version log entry is
	 * sent first. A progress dialog then receives the sync tasks in list order.
	 */
	private void startRestoreData(DialogInterface dialog, int which) {
		if (AppState.Letturista != null) {
			// letturista_numero is sent as text. This log step is skipped when no reader is
			// loaded, but the sync list below is still built and shown.
			new VersionLogTask(getApplicationContext(), "ripristina_dati", "Upload App Version...", AppVersion.RIPRISTINA_DATI, Integer.toString(AppState.Letturista.letturista_numero)).execute();
		}
		AppUtils.logStep(this, "GEA_STEP", "AMMINISTRAZIONE_DETTAGLIORIPRISTINO DATI");

		SyncTask fcmTokenUploadTask = new FcmTokenUploadSync(this, "fcm_token", "Invio token FCM…");
		SyncTask abortedReadingsTask = new FcmTokenSyncTask(this, "aborted-reading", "Controllo letture annullate", true);

		SyncTask readingUploadTask = new ReadingsUploadJob(this, "letture-upload", "Invio letture…", false, true);
		SyncTask extraReadingUploadTask = new ExtraReadingsUploadTask(this, "letture-extra-upload", "Invio letture extra…");
		SyncTask supplyPointUploadTask = new SupplyPointUploadSync(this, "prese", "Invio prese…");
		SyncTask activityUploadSyncTask = new ActivityUploadSync(this, "attivita", "Invio attività…");
		SyncTask magazzinoUploadTask = new MagazzinoUploadTask(this, "update-magazzino", "Invio informazioni magazzino…");

		SyncTask clearTask = new DeviceDataDeleteTask(this, "clear", "Pulizia database…");
		SyncTask letturistaTask = new LetturistaDownloadTask(this, "letturista", "Download letturista…");

		SyncTask appaltiDownlaodTask = new AppaltiDownloadTask(this, "appalti", "Download appalti…");
		SyncTask catalogoDownlaodTask = new CatalogoDownloadTask(this, "cataloghi", "Download cataloghi…");
		SyncTask categorieCatalogoDownlaodTask = new CategorieCatalogoDownloadTask(this, "categorie_cataloghi", "Download categorie cataloghi…");
		SyncTask configDownloadSync = new ConfigDownloadSync(this, "configurazioni", "Download configurazioni…");
		SyncTask configurazioneCensimentoPreseDownloadSync = new ConfigurazioneCensimentoPreseDownloadTask(this, "configurazioni_censimento_prese", "Download configurazioni censimento prese…");
		SyncTask counterDownloadSync = new CounterDownloadSync(this, "contatori", "Download contatori…");
		SyncTask diagnosticsDownloadSync = new DiagnosticsDownloadSync(this, "diagnostiche", "Download diagnostiche…");
		SyncTask entityDownlaodTask = new EntityDownloadSync(this, "enti", "Download enti…");
		SyncTask fascetteDownlaodTask = new SealDownloadSync(this, "fascette", "Download fascette…");
		SyncTask lavorazioniDownlaodTask = new ProcessingDownloadSync(this, "lavorazioni", "Download lavorazioni…");
		SyncTask locazioneDownloadSync = new LocazioneDownloadTask(this, "locazioni", "Download locazioni…");
		SyncTask magazzinoDownlaodTask = new MagazzinoDownloadTask(this, "magazzino", "Download magazzino…");
		SyncTask magazzinoSolidiDownlaodTask = new MagazzinoConsumabiliDownloadTask(this, "magazzino-consumabili", "Download magazzino consumabili…");
		SyncTask messaggiDownlaodTask = new MessagesDownloadTask(this, "messaggi", "Download messaggi…");
		SyncTask operazioniDownlaodTask = new ActivityOperationsDownloadTask(this, "operazioni", "Download operazioni…");
		SyncTask puntiPresaDownlaodTask = new PuntiErogazioneSyncTask(this, "punti_presa", "Download punti_presa…");
		SyncTask segnalazioniDownlaodTask = new SegnalazioniDownloadTask(this, "segnalazioni", "Download segnalazioni…");
		SyncTask sottoSegnalazioniDownlaodTask = new SottoSegnalazioniDownloadTask(this, "sotto_segnalazioni", "Download sotto segnalazioni…");
		SyncTask systemDownlaodTask = new GeaSystemDownloadTask(this, "system", "Download dati di sistema…");
		SyncTask rilevazioniDownlaodTask = new TipoRilevazioneDownloadTask(this, "tipi_rilevazione", "Download tipi rilevazione…");
		SyncTask caricoTerminaleDownlaodTask = new CaricoTerminaleDownloadTask(this, "carichi_terminali", "Download carichi…");
		SyncTask formDownloadSync = new FormDownloadSync(this, "form", "Download form…");
		SyncTask alertsSyncTask = new AlertsDownloadTask(this, "alert", "Download alert…");
		SyncTask letturaTask = new ReadingsSyncTask(this, "letture", "Download letture…", true);

		// The list holds seven upload tasks, then clearTask, then twenty-five download tasks
		// ending with letturaTask. The dialog receives them in exactly this order.
		List<SyncTask> tasks = new ArrayList<>();

		tasks.add(fcmTokenUploadTask);
		tasks.add(abortedReadingsTask);
		tasks.add(readingUploadTask);
		tasks.add(extraReadingUploadTask);
		tasks.add(supplyPointUploadTask);
		tasks.add(activityUploadSyncTask);
		tasks.add(magazzinoUploadTask);

		tasks.add(clearTask);


		tasks.add(letturistaTask);
		tasks.add(appaltiDownlaodTask);
		tasks.add(catalogoDownlaodTask);
		tasks.add(categorieCatalogoDownlaodTask);
		tasks.add(configDownloadSync);
		tasks.add(configurazioneCensimentoPreseDownloadSync);
		tasks.add(counterDownloadSync);
		tasks.add(diagnosticsDownloadSync);
		tasks.add(entityDownlaodTask);
		tasks.add(fascetteDownlaodTask);
		tasks.add(lavorazioniDownlaodTask);
		tasks.add(locazioneDownloadSync);
		tasks.add(magazzinoDownlaodTask);
		tasks.add(magazzinoSolidiDownlaodTask);
		tasks.add(messaggiDownlaodTask);
		tasks.add(operazioniDownlaodTask);
		tasks.add(puntiPresaDownlaodTask);
		tasks.add(segnalazioniDownlaodTask);
		tasks.add(sottoSegnalazioniDownlaodTask);
		tasks.add(systemDownlaodTask);
		tasks.add(rilevazioniDownlaodTask);

		tasks.add(caricoTerminaleDownlaodTask);
		tasks.add(formDownloadSync);
		tasks.add(alertsSyncTask);
		tasks.add(letturaTask);

		TaskProgressDialog taskProgressDialog = new TaskProgressDialog();
		taskProgressDialog.setTasks(tasks);
		taskProgressDialog.show(getSupportFragmentManager(), "tasksProgressDialog");
		taskProgressDialog.setOnDismissListener(this::clearLocalData);
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Listener callback for the terminal-number upload. States that are not DoneState are ignored,
	 * so the progress dialog stays up until the task is done. A SuccessState then shows
	 * sync_success, and any other done state shows sync_upload_fail.
	 */
	private void onTerminalSyncResult(final ProgressDialog progressDialog, SyncTask task, TaskState state) {
		if (state instanceof DoneState) {
			progressDialog.dismiss();

			int messageId = state instanceof SuccessState ? R.string.sync_success : R.string.sync_upload_fail;

			new AlertDialog.Builder(this)
					.setTitle("Trasmissione")
					.setMessage(messageId)
					.show();
		}
	}

	/**
	 * Empty input returns silently; the AlertDialog button has already closed the picker dialog,
	 * so no change is sent. Integer.parseInt gets the raw field text, so the picker's 0 to 1000
	 * limit does not apply to it: typing 5000 sends 5000. The text must also fit in an int, or
	 * parsing throws.
	 */
	private void sendTerminalNumberChange(final EditText terminalNumber, DialogInterface dialog, int which) {
		if (terminalNumber.getText() == null || terminalNumber.getText().toString().equals("")) {
			return;
		}

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Invio cambio numero terminale…");
		// Shown before the upload starts, and stays up until onTerminalSyncResult receives a
		// DoneState.
		progressDialog.show();

		LetturistaNumberUploadTask letturistaNumberUploadTask = new LetturistaNumberUploadTask(
				this,
				"numero_terminale",
				"Cambio numero terminale", Integer.parseInt(terminalNumber.getText().toString())
		);
		// Every state change of the upload task is passed to onTerminalSyncResult together with
		// the progress dialog it must dismiss.
		letturistaNumberUploadTask.setListener((task, state) -> {
			onTerminalSyncResult(progressDialog, task, state);
		});
		letturistaNumberUploadTask.execute();
	}

	/**
	 * Cancelling the password dialog leaves the screen unchanged.
	 */
	@Override
	public void onCancel() {
	}

	@Override
	public void onConfirm() {
		// selectedButtonId was set by adminBtnChangeTerminalNumber or adminBtnQuery just before
		// the password dialog was shown.
		switch (selectedButtonId) {
			case R.id.admin_changeterminal:
				showChangeTerminalDialog();
				break;

			case R.id.admin_query: {
				Intent intent = new Intent(this, QueryActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * The view id must be stored before the dialog is shown, because this activity is passed as
	 * the ConfirmListener and onConfirm branches on it.
	 */
	public void adminBtnChangeTerminalNumber(View view) {
		try {
			selectedButtonId = view.getId();
			AppUtils.buildPasswordDialog(this, this).show();
		} catch (Exception e) {
			showException(e, DialogUtils.MessageType.Alert);
		}
	}

	public void adminBtnMessagesClick(View view) {
		try {
			Intent intent = new Intent(this, MessagesActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			showException(e, DialogUtils.MessageType.Alert);
		}
	}

	public void adminBtnQuery(View view) {
		try {
			selectedButtonId = view.getId();
			AppUtils.buildPasswordDialog(this, this).show();
		} catch (Exception e) {
			showException(e, DialogUtils.MessageType.Alert);
		}
	}

	/**
	 * After the confirmation dialog is built, Yes is bound to startRestoreData and No to
	 * dismissDialog.
	 */
	public void adminBtnSyncRefreshClick(View view) {
		AlertDialog dialog = AppUtils.buildAlertDialog(
				this,
				R.string.main_menu_refresh,
				R.string.alert_refresh_message,
				true,
				false
		).show();
		dialog.setButton(
				AlertDialog.BUTTON_POSITIVE,
				getResources().getString(R.string.std_yes),
				(d, which) -> startRestoreData(d, which)
		);
		dialog.setButton(
				AlertDialog.BUTTON_NEGATIVE,
				getResources().getString(R.string.std_no),
				(d, which) -> dismissDialog(d, which)
		);
		dialog.show();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_admin);

		ActivityUtils.logActivityNavigation(AdminActivity.class);
	}

}
