/*
 * Drives MainMenuActivity under Robolectric against a StandInServer started for each test. It
 * reuses helpers from ActivationActivityTest to activate the device and run a transmission. The
 * tests cover the start chain on a fresh install, the menu buttons, uploading a finished reading,
 * exiting on test-keys builds or on the server's verdict, and deleting old sent readings at start.
 * Started activities are read in order from the application's shadow queue. Each check consumes
 * one intent, so a leftover intent would shift every later check.
 */
package it.fenletec.gea5.activities.main;

import static it.fenletec.gea5.activities.activation.ActivationActivityTest.activate;
import static it.fenletec.gea5.activities.activation.ActivationActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.query.Select;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.activities.activation.ActivationActivityTest;
import it.fenletec.gea5.activities.admin.AdminActivity;
import it.fenletec.gea5.activities.lockpin.LockPinActivity;
import it.fenletec.gea5.activities.maintenance.MaintenanceActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.activities.statistics.StatisticsActivity;
import it.fenletec.gea5.activities.usersettings.UserSettingsActivity;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;
import server.StandInServer;

/** The launcher: start chain, menu buttons, transmission, integrity and kill switch, old-data clean-up (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {
    /**
     * Port returned by startServer; tearDown needs it to stop the same server.
     */
    private int port;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Each test gets its own server, started before anything builds the menu.
        port = ActivationActivityTest.startServer(app);
    }

    @After
    public void tearDown() {
        StandInServer.stop(port);
    }

    /**
     * Pops the next intent from the application's started-activity queue and returns its target
     * class name, or null when the queue is empty.
     */
    private String startedClass() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Builds the menu, then drains every intent that start-up queued. Later startedClass calls
     * then see only what a button click starts.
     */
    private MainMenuActivity launch() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return menu;
    }

    @Test
    public void freshInstallOpensActivationAfterThePinScreen() {
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        // Order matters: the queue yields ActivationActivity first, then LockPinActivity.
        assertEquals(ActivationActivity.class.getName(), startedClass());
        assertEquals(LockPinActivity.class.getName(), startedClass());
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        // Activates with this code first, so launch() gets the working menu rather than the
        // activation chain.
        activate(app, "ACT-2026-0001");
        MainMenuActivity menu = launch();
        // Only the prefix is fixed; whatever follows the version number is not checked.
        assertTrue(((TextView) menu.findViewById(R.id.mainTxtVersion)).getText().toString().startsWith("V. 371 "));
        // Click handlers are called directly with a null view, so none of them may use its
        // argument.
        menu.mainBtnReadingsClick(null);
        assertEquals(ViewPagerActivity.class.getName(), startedClass());
        menu.mainBtnStatisticsClick(null);
        assertEquals(StatisticsActivity.class.getName(), startedClass());
        menu.mainBtnUserSettingsClick(null);
        assertEquals(UserSettingsActivity.class.getName(), startedClass());
        menu.mainBtnAdminClick(null);
        assertEquals(AdminActivity.class.getName(), startedClass());
        menu.mainBtnMaintenanceClick(null);
        assertEquals(MaintenanceActivity.class.getName(), startedClass());
    }

    @Test
    public void transmissionDownloadsTheReadersWorkAndUploadsWhatIsDone() throws Exception {
        // transmit returns the menu after downloading the work from the seed data, which yields
        // seven readings.
        MainMenuActivity menu = ActivationActivityTest.transmit(app);
        assertEquals(7, new Select().from(Lettura.class).count());
        Lettura done = new Select().from(Lettura.class).where("lettura_id = ?", 1001).executeSingle();
        // Sets stato LET and lettura_eseguita E on one downloaded reading, so that it is picked up
        // by the sync.
        done.stato = "LET";
        done.lettura_eseguita = "E";
        done.save();
        menu.mainBtnSyncClick(null);
        // Confirms the sync prompt through its positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The upload finishes off the calling path, so await polls until this reading's stato
        // becomes SPE.
        await(() -> "SPE".equals(((Lettura) new Select().from(Lettura.class).where("lettura_id = ?", 1001).executeSingle()).stato));
    }

    @Test
    public void appClosesOnACompromisedSystemAndWhenTheKillSwitchSaysSo() throws Exception {
        activate(app, "ACT-2026-0002");
        // A one-element array lets the anonymous SecurityManager record the exit status it
        // intercepts.
        final Integer[] exit = {null};
        // Intercepts System.exit by recording the status and throwing SecurityException, so the
        // test JVM keeps running. Every other permission check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { exit[0] = status; throw new SecurityException("exit"); }
        });
        try {
            // With build tags test-keys, setup must exit with status 0. The SecurityException
            // thrown by the interceptor is a RuntimeException, which is what assertThrows expects.
            ShadowBuild.setTags("test-keys");
            assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(MainMenuActivity.class).setup());
            assertEquals(Integer.valueOf(0), exit[0]);
            exit[0] = null;
            // With release-keys the start-up check passes, so any exit must come later from the
            // server's answer; await waits for it.
            ShadowBuild.setTags("release-keys");
            Robolectric.buildActivity(MainMenuActivity.class).setup();
            await(() -> exit[0] != null);
        } finally {
            // Restored in finally so that a failed assertion does not leave exits blocked for
            // later tests.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void oldSentReadingsAreCleanedAtStart() throws Exception {
        activate(app, "ACT-2026-0001");
        Lettura old = new Lettura();
        old.lettura_id = 99;
        old.stato = "SPE";
        // Twenty days back, formatted as dd-MM-yyyy for data_lettura. A reading in state SPE that
        // old must be gone once launch() returns.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -20);
        old.data_lettura = new SimpleDateFormat("dd-MM-yyyy").format(day.getTime());
        old.save();
        launch();
        assertEquals(0, new Select().from(Lettura.class).where("lettura_id = ?", 99).count());
    }
}
