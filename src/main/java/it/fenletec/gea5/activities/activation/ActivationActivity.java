/*
 * Drives first-time device activation as three chained network steps. submitActivation checks the
 * code, username and password fields, saves the code as a preference and sends it to the central
 * activation server. On success the returned device record is stored and loaded into
 * AppState.Dispositivo, and a LoginTask checks the credentials. A successful login calls
 * resendActivation, which fetches readers from the device's own server and keeps the first one.
 * The activity ends with RESULT_OK only after the PIN dialog is confirmed, and
 * pref_first_activation is set true only on that last success.
 */
package it.fenletec.gea5.activities.activation;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.ui.BaseActivity;

import app.core.ActivityUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.DialogUtils;
import app.core.StringUtils;

import com.activeandroid.Model;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.smat.R;

import java.util.List;

import app.rest.ActivationApi;
import app.rest.RestClient;

import app.response.ApiEnvelope;

public class ActivationActivity extends BaseActivity {

	private EditText activationCodeEdit;
	private EditText usernameEdit;
	private EditText passwordEdit;

	private void resendActivation() {
		try {
			// Uses the server stored on the current device, so AppState.Dispositivo must already be set
			// by a successful central activation.
			ActivationApi api = RestClient.createServiceForUrl(this, AppState.Dispositivo.rest_server, ActivationApi.class, true);
			// Both callbacks switch to the UI thread before touching the progress indicator,
			// toasts or dialogs.
			api.getLetturisti().enqueue(new Callback<ApiEnvelope<List<Letturista>>>() {
				@Override
				public void onFailure(Call<ApiEnvelope<List<Letturista>>> call, final Throwable t) {
					// Handle failure
					ActivationActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							ActivationActivity.this.hideProgress();
							// A failed request clears the first-activation flag, even though the
							// device record from the central step is already stored.
							AppUtils.setPreference(ActivationActivity.this, "pref_first_activation", false);
							LogService.enqueueLog(ActivationActivity.this, "GEA_LOG_DEBUG", "Error activateDevice in activateBtnResendActivationClick: " + t.getMessage());

							Toast.makeText(ActivationActivity.this, getString(R.string.activate_send_failed), Toast.LENGTH_LONG).show();

						}
					});
				}


				@Override
				public void onResponse(Call<ApiEnvelope<List<Letturista>>> call, final  Response<ApiEnvelope<List<Letturista>>> rawResponse) {
					final Response<ApiEnvelope<List<Letturista>>> response = rawResponse;
					ActivationActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							ActivationActivity.this.hideProgress();
							ApiEnvelope<List<Letturista>> envelope = response.body();
							// Only the first reader in the list is kept when data is not empty.
							if (response.isSuccessful() && envelope != null && envelope.data != null && !envelope.data.isEmpty()) {
								Letturista reader = envelope.data.get(0);
								Toast.makeText(ActivationActivity.this, getString(R.string.activate_send_success), Toast.LENGTH_LONG).show();
								AppUtils.setPreference(ActivationActivity.this, "pref_first_activation", true);
								// The reader table is emptied before saving, leaving exactly one
								// stored reader, which also becomes AppState.Letturista.
								CommonsDAO.clearTable(Letturista.class);
								CommonsDAO.createOrUpdate(reader);
								AppState.Letturista = reader;
								// If reader.pin_sblocco is blank, showActivationSuccess shows
								// nothing and the activity stays open.
								showActivationSuccess(reader.pin_sblocco);
							} else {
								// Reached on a non-2xx response, a null body, or null or empty
								// data.
								LogService.enqueueLog(ActivationActivity.this, ActivationActivity.class.getSimpleName(), "Error in activation: " + response.toString());

								DialogUtils.showMessage(ActivationActivity.this, getString(R.string.activate_send_code_failed));
								AppUtils.setPreference(ActivationActivity.this, "pref_first_activation", false);
							}
						}
					});
				}
			});
		} catch (Exception e) {
			// Catches failures raised before the request is queued, such as a null
			// AppState.Dispositivo. No callback will run in that case, so the progress indicator
			// is hidden here.
			showException(e, DialogUtils.MessageType.Alert);
			hideProgress();
		}
	}

	/**
	 * Checks the entered credentials off the main thread. The activation moves on to
	 * resendActivation only when RestClient.login returns true; any other result hides the
	 * progress indicator and shows an error toast.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Boolean> {
		private String username;
		private String password;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The field texts are read here, on the UI thread, because doInBackground must not
			// touch views.
			username = usernameEdit.getText().toString();
			password = passwordEdit.getText().toString();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return RestClient.login(ActivationActivity.this, username, password);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// A null result is treated the same as false.
			if (result != null && result) {
				resendActivation();
			} else {
				Toast.makeText(ActivationActivity.this, "Username o password errati.", Toast.LENGTH_LONG).show();
				hideProgress();
			}
		}
	}

	/**
	 * Any edit to the field removes the validation error that submitActivation may have set on it.
	 */
	private void clearErrorOnTextChange(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				editText.setError(null);
			}
		});
	}

	private void showActivationSuccess(String pin) {
		// When StringUtils.isBlank reports the PIN as blank, no dialog appears, so the activity
		// stays open and sets no result.
		if (!StringUtils.isBlank(pin)) {
			String message = getString(R.string.activate_msg_success, pin);

			showDialogWithListener("", message, android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The button on this dialog is the only place in this class where the activity
					// is finished, and RESULT_OK tells the caller that activation completed.
					setResult(RESULT_OK, new Intent());
					finish();
				}
			});
		}
	}

	/**
	 * All three fields are checked before returning, so every empty field gets its own error mark
	 * in one pass.
	 */
	public void submitActivation() {
		boolean error = false;

		if (activationCodeEdit.getText().length() == 0) {
			activationCodeEdit.setError("Questo campo è obbligatorio");
			error = true;
		}

		if (usernameEdit.getText().length() == 0) {
			usernameEdit.setError("Questo campo è obbligatorio");
			error = true;
		}

		if (passwordEdit.getText().length() == 0) {
			passwordEdit.setError("Questo campo è obbligatorio");
			error = true;
		}

		if (error) {
			return;
		}

		showProgress(getString(R.string.activate_checking_message));
		String code = activationCodeEdit.getText().toString();
		// The code is saved before the request is sent, so it stays stored even if the activation
		// then fails.
		AppUtils.setPreference(this, "PREF_KEY_COMPANY_CODE", code);
		// If the gea.activation_server system property is set, it replaces the built-in central
		// server address.
		ActivationApi service = RestClient.createServiceForUrl(this, System.getProperty("gea.activation_server", "https://activation.example/GEA_5_CENTRALE/"), ActivationApi.class, false);
		// activateCentral receives AppState.DeviceUUID and the typed code.
		service.activateCentral(AppState.DeviceUUID, code).enqueue(new Callback<ApiEnvelope<Dispositivo>>() {
			@Override
			public void onFailure(Call<ApiEnvelope<Dispositivo>> call, final Throwable t) {
				try {
					ActivationActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							ActivationActivity.this.hideProgress();
						}
					});
					AppUtils.setPreference(ActivationActivity.this, "pref_first_activation", false);
					Log.d("GEA_LOG_DEBUG", "Error activateDevice in activateBtnResendActivationClick: " + t.getMessage());
					ActivationActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ActivationActivity.this, getString(R.string.activate_send_failed) + "\n" + t.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}


			@Override
			public void onResponse(Call<ApiEnvelope<Dispositivo>> call, final Response<ApiEnvelope<Dispositivo>> response) {
				// All three checks must pass: an HTTP 2xx status, a non-null body, and success set
				// to true in the envelope.
				if (response.isSuccessful() && response.body() != null && response.body().success) {
					CommonsDAO.createOrUpdateDispositivo(response.body().data);
					// After saving, the device is reloaded from the local database by
					// dispositivo_id. AppState.Dispositivo therefore holds the stored row, which
					// resendActivation later reads rest_server from.
					AppState.Dispositivo = Model.load(Dispositivo.class, response.body().data.dispositivo_id);

					// The progress indicator stays visible here; LoginTask or resendActivation
					// hides it later. The thread pool executor lets the task run alongside other
					// AsyncTasks instead of queuing behind them on the default serial executor.
					new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					ActivationActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							ActivationActivity.this.hideProgress();
							DialogUtils.showMessage(ActivationActivity.this, getString(R.string.activate_send_code_failed));
						}
					});
					Log.d(ActivationActivity.class.getSimpleName(), "Error in activation: " + response.toString());
					AppUtils.setPreference(ActivationActivity.this, "pref_first_activation", false);
				}
			}

		});
	}

	public void onActivateButtonClicked(View view) {
		submitActivation();
	}

	/**
	 * The back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_activation_complete);
		activationCodeEdit = (EditText) findViewById(R.id.activation_code_edittext);
		usernameEdit = (EditText) findViewById(R.id.username_edittext);
		passwordEdit = (EditText) findViewById(R.id.password_edittext);
		clearErrorOnTextChange(activationCodeEdit);
		clearErrorOnTextChange(usernameEdit);
		clearErrorOnTextChange(passwordEdit);
		// Enter or D-pad center on the password field submits the form when an activation code is
		// present. These keys are consumed on key-down even when nothing is submitted, while all
		// other keys and key-up events pass through.
		passwordEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_CENTER:
						case KeyEvent.KEYCODE_ENTER:
							if (activationCodeEdit.getText().length() > 0) {
								submitActivation();
							}
							return true;
					}
				}
				return false;
			}
		});

		setViewText(R.id.activationTxtUID, AppState.DeviceUUID);
		// Before central activation AppState.Dispositivo may be unset, and placeholder text is
		// shown in that case.
		if (AppState.Dispositivo != null) {
			setViewText(R.id.activationTxtDispositivoId, String.valueOf(AppState.Dispositivo.dispositivo_id));
		} else {
			setViewText(R.id.activationTxtDispositivoId, "???");
		}

		ActivityUtils.logActivityNavigation(ActivationActivity.class);
	}

}
