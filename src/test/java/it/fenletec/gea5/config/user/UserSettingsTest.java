package it.fenletec.gea5.config.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    private UserSettings newSettings() {
        UserSettings settings = new UserSettings();
        settings.volumeSettings = new VolumeSettings();
        return settings;
    }

    @Test
    public void savedSettingsAreStoredEncryptedAndLoadBack() {
        Context context = ApplicationProvider.getApplicationContext();
        UserSettings saved = newSettings();
        saved.deviceName = "PRINTER-42";
        saved.matricolaSearchMode = 1;
        saved.cameraAutoClosePreview = true;
        saved.volumeSettings.letturaSound = false;
        saved.save(context);

        Map<String, ?> raw = context.getSharedPreferences("userprefs_usersetting_crypt", Context.MODE_PRIVATE).getAll();
        assertFalse(raw.isEmpty());
        for (Map.Entry<String, ?> e : raw.entrySet()) {
            assertFalse(e.getKey().contains("deviceName"));
            assertFalse(String.valueOf(e.getValue()).contains("PRINTER-42"));
        }

        UserSettings loaded = newSettings();
        loaded.load(context);
        assertEquals("PRINTER-42", loaded.deviceName);
        assertEquals(1, loaded.matricolaSearchMode);
        assertTrue(loaded.cameraAutoClosePreview);
        assertFalse(loaded.volumeSettings.letturaSound);
    }
}
