/*
 * Runs the maintenance screen's actions: closing, opening the information screen, starting the
 * log-sending foreground service, resending readings, and emptying the main database tables.
 * Resending and emptying each first fire a VersionLogTask that carries an AppVersion action code
 * and the reader number. A failure of that task is only printed, so the main action still runs.
 * Emptying the database takes two dialogs in order: a yes/no confirmation, then a password dialog
 * that clears the tables only on a matching code.
 */
package it.fenletec.gea5.activities.maintenance;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.version.AppVersion;

import androidx.core.content.ContextCompat;

import app.ui.BaseActivity;

import app.core.ActivityUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.core.DialogUtils;

import app.ui.dialogs.TaskProgressDialog;

import it.fenletec.gea5.activities.information.InformationActivity;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.services.LogSenderService;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.List;

import app.sync.ReadingsUploadJob;
import app.sync.SyncTask;
import app.sync.VersionLogTask;

public class MaintenanceActivity extends BaseActivity {

    /**
     * Layout that acts as the resend button; onCreate looks it up and attaches
     * sendOldReadingsClickListener to it.
     */
    private LinearLayout sendOldReadingsLayout;

    private OnClickListener sendOldReadingsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // The id check lets this listener react only to the resend layout, even if it is
            // attached to other views.
            if (v.getId() == R.id.maintenance_layout_send_old_readings) {
                AppUtils.logStep(MaintenanceActivity.this, "GEA_STEP", "MANUTENZIONE_DETTAGLIO: RIMANDA LETTURE PER FOTO");
                try
                {
                    // Logs the resend action under the "ripristina_dati" tag, with AppState's
                    // reader number converted to a string; any exception is printed and the upload
                    // below still starts.
                    VersionLogTask versionTask=new VersionLogTask(getApplicationContext(),"ripristina_dati","Upload App Version...", AppVersion.RIMANDA_LETTURE_GIA_TRASMESSE,Integer.toString(AppState.Letturista.letturista_numero));
                    versionTask.execute();

                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                List<SyncTask> tasks = new ArrayList<>();

                // The upload job is the only task in the list, so the progress dialog tracks this
                // single job.
                SyncTask uploadTask = new ReadingsUploadJob(MaintenanceActivity.this, "letture-upload", "Invio letture…", true, true);

                tasks.add(uploadTask);


                TaskProgressDialog taskDialog = new TaskProgressDialog();
                taskDialog.setTasks(tasks);

                // The dialog is shown through the fragment manager under the tag
                // "tasksProgressDialog".
                taskDialog.show(getSupportFragmentManager(), "tasksProgressDialog");

            }
        }
    };

    public void maintenanceBtnCancelClick(View sender) {
        // Closes the screen without setting a result.
        finish();
    }

    public void maintenanceBtnInfoClick(View sender) {
        try {
            // A failure to start the information screen is shown as an alert instead of ending the
            // activity.
            startActivity(new Intent(this, InformationActivity.class));
        } catch (Exception ex) {
            showException(ex, DialogUtils.MessageType.Alert);
        }
    }

    // ------------------------------------------------------------------------

    public void maintenanceBtnSendLogsClick(View sender) {
        // Logs sender service is already running...
        if (LogSenderService.isRunning()) {
            // Refuses a second start while the service reports it is running, so only one send
            // runs at a time from this screen.
            Toast.makeText(
                    this,
                    "L'invio dei log è già in corso.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Start logs sender service...
        Intent senderService = new Intent(this, LogSenderService.class);
        // ContextCompat calls startForegroundService on API 26 and higher and plain startService
        // below that.
        ContextCompat.startForegroundService(this, senderService);
    }

    // ------------------------------------------------------------------------

    public void maintenanceEmptyDbClick(View sender) {
        // Confirm action...
        AppUtils
                .buildAlertDialog(this, R.string.std_alert_empty_db, R.string.std_alert_empty_db_message, true, false )
                .setPositiveButton(R.string.std_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // Answering yes only opens the password step; nothing is deleted here.
                        showEmptyDbPasswordDialog();
                    }
                })
                .show();
    }

    // ------------------------------------------------------------------------

    /*
     *  PRIVATE METHODS
     */

    private void showEmptyDbPasswordDialog() {
        // Input is masked as a password, capped at 12 characters by the LengthFilter, and centred;
        // it is placed in the dialog with 30 dp side padding.
        final EditText passwordInput = new EditText(getApplicationContext());
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
        passwordInput.setGravity(Gravity.CENTER);

        AppUtils
                .buildAlertDialog(this, R.string.std_alert_password_title, R.string.std_alert_password_message, true, false)
                .setView(passwordInput, AppUtils.dpToPx(30), 0, AppUtils.dpToPx(30), 0)
                .setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // Tables are cleared only when the typed text equals
                        // AppUtils.getDateCode() exactly; any other text, empty included, shows
                        // the error dialog and leaves the data untouched.
                        if (passwordInput.getText().toString().equals(AppUtils.getDateCode())) {
                            AppUtils.logStep(
                                    MaintenanceActivity.this,
                                    "GEA_STEP",
                                    "MANUTENZIONE_DETTAGLIO: SVUOTA DATABASE");

                            // The tables are cleared before the action is logged, so a failing log
                            // task does not undo or block the deletion.
                            CommonsDAO.clearMainTables();

                            try
                            {
                                VersionLogTask versionTask=new VersionLogTask(getApplicationContext(),"ripristina_dati","Upload App Version...", AppVersion.SVUOTA_DATABASE,Integer.toString(AppState.Letturista.letturista_numero));
                                versionTask.execute();

                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            // The "done" alert is shown only after the clear call has returned.
                            AppUtils
                                    .buildAlertDialog(MaintenanceActivity.this, R.string.std_alert_empty_db, R.string.std_alert_empty_db_done_message, false, false)
                                    .show();
                        } else {
                            AppUtils
                                    .buildAlertDialog(MaintenanceActivity.this, R.string.std_alert_empty_db, R.string.std_alert_empty_db_error_message, false, false)
                                    .show();
                        }
                    }
                })
                .setNegativeButton(R.string.std_cancel, new DialogInterface.OnClickListener() {
                    // Cancel has no handler body; the dialog just closes and no data changes.
                    @Override
                    public void onClick(DialogInterface d, int w) {
                    }})
                .show();
    }

    // ========================================================================

    /*
     *  LIFECYCLE
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);
        // The resend listener is attached here, after setContentView, because findViewById needs
        // the inflated layout.
        sendOldReadingsLayout =(LinearLayout)findViewById(R.id.maintenance_layout_send_old_readings);
        sendOldReadingsLayout.setOnClickListener( sendOldReadingsClickListener);

        ActivityUtils.logActivityNavigation(MaintenanceActivity.class);
    }


}
