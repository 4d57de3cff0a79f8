/*
 * Checks that choices saved in UserSettingsActivity survive a restart. A single bonded printer is
 * set up and three choices are saved. The preferences file is checked to hold neither the key name
 * nor the printer name in clear. Then the in-memory AppState values are overwritten and loaded
 * again from storage. Finally a new activity must show the saved choices.
 */
package it.fenletec.gea5.activities.usersettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.Map;

import app.core.AppState;
import it.fenletec.gea5.smat.R;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {

    @Test
    public void savedSettingsAreLoadedAgainAfterARestart() {
        Application app = ApplicationProvider.getApplicationContext();
        ActiveAndroid.initialize(app);
        // The permission lets the app list bonded devices; the one bonded printer, "PRT-01", is
        // what the device spinner is later expected to show.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("PRT-01");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        // Loads the current settings into AppState before the screen is opened.
        AppState.loadUserSettings(app);

        // Position 1 is chosen in each spinner. In the device spinner that position must hold the
        // bonded printer, since the reloaded deviceName is expected to be "PRT-01".
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.userSettingCombo)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.userSettingSearchModeSpinner)).setSelection(1);
        ((CheckBox) settings.findViewById(R.id.checkBoxLetturaSound)).setChecked(false);
        // The save handler is called directly with a null view; it must store the settings and
        // finish the activity.
        settings.userSettingBtnSaveClick(null);
        assertTrue(settings.isFinishing());
        // stored encrypted: neither the key nor the value stands in clear in the preferences file
        for (Map.Entry<String, ?> e : app.getSharedPreferences("userprefs_usersetting_crypt", Context.MODE_PRIVATE).getAll().entrySet())
            assertFalse(e.getKey().contains("deviceName") || String.valueOf(e.getValue()).contains("PRT-01"));

        // a restart: the settings in memory are lost and read again from the device
        AppState.UserSettings.deviceName = "";
        // Each value differs from the saved one, so the assertions below pass only if
        // loadUserSettings reads the stored values back.
        AppState.UserSettings.matricolaSearchMode = 0;
        AppState.UserSettings.volumeSettings.letturaSound = true;
        AppState.loadUserSettings(app);
        assertEquals("PRT-01", AppState.UserSettings.deviceName);
        assertEquals(1, AppState.UserSettings.matricolaSearchMode);
        assertFalse(AppState.VolumeSettings.letturaSound);

        // A fresh activity built after the reload must reflect the stored values in its widgets.
        UserSettingsActivity reopened = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        assertEquals("PRT-01", ((Spinner) reopened.findViewById(R.id.userSettingCombo)).getSelectedItem());
        assertEquals(1, ((Spinner) reopened.findViewById(R.id.userSettingSearchModeSpinner)).getSelectedItemPosition());
        assertFalse(((CheckBox) reopened.findViewById(R.id.checkBoxLetturaSound)).isChecked());
    }
}
