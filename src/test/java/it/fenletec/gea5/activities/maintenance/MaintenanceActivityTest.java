/*
 * Tests two maintenance actions of MaintenanceActivity: sending log files to the crash-report FTP
 * server, and emptying the database behind a password. The log test runs an in-memory FTP server
 * from MockFtpServer and points crash_report_server and a system property at it. It then runs
 * LogSenderService by hand and unpacks the uploaded zip. The database test answers the password
 * prompt with ActivationActivityTest's dialog helpers and checks that only the date code empties
 * the Lettura table.
 */
package it.fenletec.gea5.activities.maintenance;

import static it.fenletec.gea5.activities.activation.ActivationActivityTest.answer;
import static it.fenletec.gea5.activities.activation.ActivationActivityTest.await;
import static it.fenletec.gea5.activities.activation.ActivationActivityTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.core.AppState;
import app.core.AppUtils;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.services.LogSenderService;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.smat.R;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceActivityTest {

    /**
     * Sets up ActiveAndroid and empty Dispositivo and Letturista objects in AppState before
     * building the screen, since the activity is created with them in place. Tests then set only
     * the fields they need.
     */
    private MaintenanceActivity open() {
        ActiveAndroid.initialize(ApplicationProvider.getApplicationContext());
        AppState.Dispositivo = new Dispositivo();
        AppState.Letturista = new Letturista();
        return Robolectric.buildActivity(MaintenanceActivity.class).setup().get();
    }

    @Test
    public void theLogFilesAreSentZippedToTheCrashReportFtpServer() throws Exception {
        FakeFtpServer ftp = new FakeFtpServer();
        // Port 0 lets the server choose a free control port; getServerControlPort reads the chosen
        // one after start.
        ftp.setServerControlPort(0);
        // User and password must match the second and third fields of crash_report_server. The
        // home is the root, so /crash is reachable.
        ftp.addUserAccount(new UserAccount("crash", "crash-pass", "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/crash"));
        ftp.setFileSystem(files);
        ftp.start();
        try {
            MaintenanceActivity maintenance = open();
            // Set after open() because open() replaces AppState.Dispositivo. The /crash part is
            // the directory the zip must land in.
            AppState.Dispositivo.crash_report_server = "127.0.0.1/crash;crash;crash-pass";
            // The port travels through this system property. It is cleared in finally so that
            // other tests see no override.
            System.setProperty("gea.crash_report_port", String.valueOf(ftp.getServerControlPort()));
            // Writes one known line so the zip's content can be checked.
            LogService.log(maintenance, "GEA_TEST", "riga di prova");

            maintenance.maintenanceBtnSendLogsClick(null);
            // The button only starts LogSenderService, and Robolectric records the intent instead
            // of running it. So the test builds the service with that intent and calls
            // startCommand itself.
            Intent started = shadowOf(maintenance).getNextStartedService();
            assertEquals(LogSenderService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(LogSenderService.class, started).create().startCommand(0, 1);
            // The upload runs in the background; await polls until the service reports it has
            // stopped.
            await(() -> !LogSenderService.isRunning());

            List<?> sent = files.listFiles("/crash");
            // Exactly one file in /crash: a zip whose first entry is named gea5_log. plus a
            // suffix, and whose text holds the logged line as tag: message.
            assertEquals(1, sent.size());
            ZipInputStream zip = new ZipInputStream(((FileEntry) sent.get(0)).createInputStream());
            ZipEntry entry = zip.getNextEntry();
            assertTrue(entry.getName(), entry.getName().startsWith("gea5_log."));
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            zip.transferTo(text);
            assertTrue(text.toString("UTF-8").contains("GEA_TEST: riga di prova"));
        } finally {
            System.clearProperty("gea.crash_report_port");
            ftp.stop();
        }
    }

    @Test
    public void theDatabaseIsEmptiedOnlyWithTheMaintenancePassword() {
        MaintenanceActivity maintenance = open();
        Lettura lettura = new Lettura();
        lettura.lettura_id = 1001;
        lettura.stato = "ASS";
        lettura.save();

        // First attempt: confirm the warning, then give a wrong password. The error dialog appears
        // and the reading survives.
        maintenance.maintenanceEmptyDbClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answer("123456");
        assertEquals(maintenance.getString(R.string.std_alert_empty_db_error_message), dialogText());
        assertEquals(1, new Select().from(Lettura.class).count());

        maintenance.maintenanceEmptyDbClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The accepted password is whatever AppUtils.getDateCode() returns at that moment. With it
        // the done dialog appears and every Lettura row is deleted.
        answer(AppUtils.getDateCode());
        assertEquals(maintenance.getString(R.string.std_alert_empty_db_done_message), dialogText());
        assertEquals(0, new Select().from(Lettura.class).count());
    }
}
