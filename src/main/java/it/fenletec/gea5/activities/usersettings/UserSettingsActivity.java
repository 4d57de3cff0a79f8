/*
 * Shows the user settings held in AppState, lets the user change them, and writes them back
 * through AppState.UserSettings.save when Save is pressed. onCreate fills each widget from the
 * stored values. The Bluetooth device spinner is built from paired devices with a blank first
 * entry, and it is rebuilt after the user accepts the system prompt to turn Bluetooth on. Spinner
 * settings are stored as item positions, so the same index is used in both directions. On the
 * MADDALENA radio model, a changed mode triggers a confirmation dialog; its positive choice saves
 * the settings and restarts the process through an alarm.
 */
package it.fenletec.gea5.activities.usersettings;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.core.ActivityUtils;
import app.core.AppState;
import app.core.DialogUtils;
import app.core.StringUtils;

import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.smat.R;

import it.fenletec.gea5.BuildConfig;

import app.ui.BaseActivity;

import it.fenletec.wmbus.config.RadioModel;

import it.fenletec.gea5.activities.reading.printer.BluetoothDeviceListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UserSettingsActivity extends BaseActivity {

    private Button addPrinterButton;
    /**
     * The mode position read from AppState when the screen was filled; on save, the spinner is
     * compared against it to decide whether the restart dialog is needed.
     */
    private int originalMaddalenaPosition;

    /**
     * Request code for the enable-Bluetooth prompt, matched again in onActivityResult.
     */
    private int bluetoothRequestCode = 1000;
    /***
     * Recupera le periferiche bluetoothh appiate al dispositivo corrente.
     * @return Ritorna un <see cref="Set{BluetoothDevice}"/> con la lista delle periferiche bluetooth appaiate
     */
    private Set<BluetoothDevice> getPairedDevices(){
        // Stays null when the device has no Bluetooth adapter, so callers must check for null, as
        // fillBluetoothCombo does; with the adapter off, getBondedDevices returns an empty set.
        Set<BluetoothDevice> pairedDevices = null;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter != null)
            pairedDevices = mBluetoothAdapter.getBondedDevices();
        return pairedDevices;
    }

    /***
     * Inizializza i campi della vista
     */
    private void populateSettings() {
        try {

            int checkId = Resources.getSystem().getIdentifier("btn_check_holo_dark",
                    "drawable", "android");

            CheckBox autoClosePreviewCheckBox = (CheckBox) findViewById(R.id.userSettingAutoClosePreviewCheckBox);
            autoClosePreviewCheckBox.setChecked(AppState.UserSettings.cameraAutoClosePreview);

            Spinner modeSpinner = (Spinner) findViewById(R.id.userSettingSearchModeSpinner);
            ArrayAdapter<String> modeSpinnerAdapter = new ArrayAdapter<>(this, R.layout.usersettings_spinner_item, getResources().getStringArray(R.array.search_modes));
            modeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            modeSpinner.setAdapter(modeSpinnerAdapter);
            // The stored value is an index into the search_modes array and must fall within it.
            modeSpinner.setSelection(AppState.UserSettings.matricolaSearchMode);

            Spinner volumeModeSpinner = (Spinner) findViewById(R.id.userSettingVolumeModeSpinner);
            ArrayAdapter<String> volumeModeSpinnerAdapter = new ArrayAdapter<>(this, R.layout.usersettings_spinner_item, getResources().getStringArray(R.array.volume_modes));
            volumeModeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            volumeModeSpinner.setAdapter(volumeModeSpinnerAdapter);
            volumeModeSpinner.setSelection(AppState.UserSettings.volumeSettings.volumeMode);

            // Filled before the enable prompt below, so with Bluetooth off it holds only the blank
            // entry or the stored name; onActivityResult fills it again once Bluetooth is on.
            fillBluetoothCombo();

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on a device without Bluetooth; the prompt is then skipped.
            if(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){
                Intent enableBtIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer arrives in onActivityResult under bluetoothRequestCode.
                startActivityForResult(enableBtIntent, bluetoothRequestCode);
            }
            addPrinterButton = (Button) findViewById(R.id.settings_button_add_printer);
            // The listener field is set by its initializer when the activity is constructed, so it
            // is not null here.
            addPrinterButton.setOnClickListener(addPrinterClickListener);

            ((CheckBox) findViewById(R.id.checkBoxLetturaSound)).setChecked(AppState.VolumeSettings.letturaSound);

            ((CheckBox) findViewById(R.id.checkBoxBtDisconnectedSound)).setChecked(AppState.VolumeSettings.disconnectedBluetoothSound);

            Spinner maddalenaSpinner = (Spinner) findViewById(R.id.maddalenaSpinner);
            ArrayAdapter<String> maddalenaSpinnerAdapter = new ArrayAdapter<>(this, R.layout.usersettings_spinner_item, getResources().getStringArray(R.array.maddalena_modes));
            maddalenaSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            maddalenaSpinner.setAdapter(maddalenaSpinnerAdapter);
            maddalenaSpinner.setSelection(AppState.UserSettings.maddalenaRadio);
            originalMaddalenaPosition = AppState.UserSettings.maddalenaRadio;

            // For other radio models the mode row is emptied; the save handler reads
            // maddalenaSpinner only under the same check.
            if(BuildConfig.radioModel != RadioModel.MADDALENA){
               ((LinearLayout) findViewById(R.id.maddalenaLinearLayout)).removeAllViews();
            }

        }
        catch (Exception e) {
            // A failure leaves every widget after the failing step at its layout default.
            showException(e,DialogUtils.MessageType.Alert);
        }
    }

    private void fillBluetoothCombo() {
        Set<BluetoothDevice> devices = getPairedDevices();
        List<String> devicesName = new ArrayList<>();
        // The blank entry at position 0 stays selected when no paired name matches the stored one;
        // saving it stores an empty device name.
        devicesName.add("");

        int defaultSelection = 0;
        if(devices != null) {
            for(BluetoothDevice device: devices){
                // Unnamed devices are skipped, so spinner positions follow devicesName, not the
                // iteration order of the set.
                if(StringUtils.isBlank(device.getName()))
                    continue;

                devicesName.add(device.getName());
                // Requires a non-null stored name. For paired names A, blank and B with B stored,
                // the list is blank, A, B and the selection is 2.
                if(AppState.UserSettings.deviceName.equals(device.getName())){
                    defaultSelection = devicesName.size() - 1;
                }
            }
        }

        // Without a paired list (Bluetooth off) the stored name is kept as the selection.
        if((devices == null || devices.isEmpty()) && !StringUtils.isBlank(AppState.UserSettings.deviceName)){
            // With stored name X and no paired devices, the list is blank, X and the selection is
            // 1. If devices exist but all are unnamed, this branch is skipped and only the blank
            // entry remains.
            devicesName.add(AppState.UserSettings.deviceName);
            defaultSelection = 1;
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, devicesName);

        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        ((Spinner) findViewById(R.id.userSettingCombo)).setAdapter(dataAdapter);
        // With only the blank entry, the spinner keeps its default position 0.
        if(devicesName.size()>1)
            ((Spinner) findViewById(R.id.userSettingCombo)).setSelection(defaultSelection);
    }

    private void restartApp(){
        // Relaunches the main menu in a new process after this one ends.
        Intent mStartActivity = new Intent(this, MainMenuActivity.class);
        // Request code for this PendingIntent; FLAG_CANCEL_CURRENT cancels any earlier one with
        // the same code before creating it.
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent;

        // FLAG_IMMUTABLE exists from API 23, so older versions pass only FLAG_CANCEL_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }


        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The alarm fires about 100 ms later in wall-clock time. System.exit then ends this
        // process at once, so settings must already be saved when this method is called.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    private void persistSettings(){
        AppState.UserSettings.save(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        populateSettings();
        ActivityUtils.logActivityNavigation(UserSettingsActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refills only when the user turned Bluetooth on; a cancelled prompt leaves the list as it
        // was.
        if(requestCode == bluetoothRequestCode && resultCode == RESULT_OK)
            fillBluetoothCombo();
    }

    private View.OnClickListener addPrinterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BluetoothDeviceListFragment frag = BluetoothDeviceListFragment.newInstance();
            // Adds the device list to the frame container with the tag "list" and puts it on the
            // back stack, so Back removes it; commitAllowingStateLoss lets the commit go ahead
            // even after the activity state has been saved.
            UserSettingsActivity.this.getSupportFragmentManager().beginTransaction().add(R.id.frame, frag, "list").addToBackStack(null).commitAllowingStateLoss();

        }
    };

    public void userSettingBtnCancelClick(View v){
        // Closes without writing anything; AppState changes only in the save handler.
        finish();
    }

    public void userSettingBtnSaveClick(View v){
        try{
            // Widget values are copied into AppState before any dialog appears, so they change in
            // memory even if the dialog is dismissed without a choice.
            AppState.UserSettings.cameraAutoClosePreview = ((CheckBox) findViewById(R.id.userSettingAutoClosePreviewCheckBox)).isChecked();
            // The spinner always holds at least the blank entry, so an item is selected; choosing
            // the blank entry stores an empty name.
            AppState.UserSettings.deviceName = ((Spinner)findViewById(R.id.userSettingCombo)).getSelectedItem().toString();
            // Stored as positions, the same indices that populateSettings passes to setSelection.
            AppState.UserSettings.matricolaSearchMode = ((Spinner)findViewById(R.id.userSettingSearchModeSpinner)).getSelectedItemPosition();
            AppState.UserSettings.volumeSettings.volumeMode = ((Spinner)findViewById(R.id.userSettingVolumeModeSpinner)).getSelectedItemPosition();

            // These values are read from AppState.VolumeSettings when the screen is filled but written to
            // preferences.sound here.
            AppState.UserSettings.volumeSettings.letturaSound = ((CheckBox)findViewById(R.id.checkBoxLetturaSound)).isChecked();
            AppState.UserSettings.volumeSettings.disconnectedBluetoothSound  = ((CheckBox)findViewById(R.id.checkBoxBtDisconnectedSound)).isChecked();

            if(BuildConfig.radioModel == RadioModel.MADDALENA){
                if(originalMaddalenaPosition != ((Spinner)findViewById(R.id.maddalenaSpinner)).getSelectedItemPosition()){
                    // a change of this mode requires an application restart
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.maddalena_title_alert)
                            .setMessage(R.string.maddalena_descritpion_alert)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.maddalena_yes_alert, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The mode is written only on this path, read from the spinner
                                    // at the moment the button is clicked.
                                    AppState.UserSettings.maddalenaRadio = ((Spinner)findViewById(R.id.maddalenaSpinner)).getSelectedItemPosition();
                                    // Saved before restartApp, because System.exit ends the
                                    // process.
                                    persistSettings();

                                    restartApp();

                                }})
                            .setNegativeButton(R.string.maddalena_no_alert, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Keeps the old mode but saves every other setting.
                                    persistSettings();
                                    finish();
                                }
                            })
                            .show();
                }
                else{
                    persistSettings();
                    finish();
                }
            }
            else{
                persistSettings();
                finish();
            }

        }
        catch (Exception e) {
            // Any failure, such as an empty device spinner, shows an alert and leaves the screen
            // open.
            showException(e,DialogUtils.MessageType.Alert);
        }
    }

}
