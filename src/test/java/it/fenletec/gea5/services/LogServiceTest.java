/*
 * Checks that LogService writes lines to the day's log file in two ways: log writes directly, and
 * enqueueLog starts the service, which writes its own line. The file path is the app's log pattern
 * with %d replaced by today's date in yyyy-MM-dd form.
 */
package it.fenletec.gea5.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.core.ActivityUtils;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {

    @Test
    public void linesGoToTheDayLogFileDirectlyAndThroughTheService() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        File today = new File(ActivityUtils.getLogFilePattern(app).replace("%d", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));

        LogService.log(app, "TAG_GEA5", "DELETING OLD DATA");
        LogService.enqueueLog(app, "BLUETOOTH", "Bluetooth status changed to ON");
        // Robolectric only records the service start, so the test builds LogService with the
        // recorded intent and runs its start command itself, with flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LogService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LogService.class, started).create().startCommand(0, 1);

        String text = "";
        // Polls up to 100 times, 20 ms apart, until the service's line appears, since it is
        // written asynchronously. A file not yet created reads as empty.
        for (int i = 0; i < 100 && !text.contains("BLUETOOTH"); i++) {
            Thread.sleep(20);
            text = today.exists() ? new String(Files.readAllBytes(today.toPath()), StandardCharsets.UTF_8) : "";
        }
        String[] lines = text.split("\n");
        // Exactly two lines, so the file must hold nothing from earlier; the direct line comes
        // first, in the form "date time TAG: message".
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d TAG_GEA5: DELETING OLD DATA"));
        assertTrue(lines[1], lines[1].endsWith(" BLUETOOTH: Bluetooth status changed to ON"));
    }
}
