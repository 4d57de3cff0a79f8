/*
 * Covers device activation against a local HTTP server fed from a seed file, the PIN lock screen,
 * the lock after an hour without a resumed screen, and the worker that uploads stored positions.
 * The public static helpers start that server, pump the main looper, read or answer the latest
 * dialog, activate the device and run a full transmission. BrowseSeed and AdminActivityTest call
 * them to bring the app to the state a transmission leaves. Each test here starts its own server
 * in setUp and stops it in tearDown.
 */
package it.fenletec.gea5.activities.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.activeandroid.query.Select;

import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.AppState;
import app.core.AppUtils;
import app.core.TrackerScheduler;
import it.fenletec.gea5.activities.lockpin.LockPinActivity;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.PosizioneLetturista;
import it.fenletec.gea5.smat.R;
import server.StandInServer;

/** Activation against the stand-in server, the PIN lock, the inactivity lock and the tracker worker (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    /**
     * Port the server listens on, kept so tearDown stops the same instance.
     */
    private int port;
    private Application app;

    /** Starts the stand-in server, points the central servers at it and grants the runtime permissions; returns the port. */
    public static int startServer(Application app) throws Exception {
        // Port 0 lets the server pick a free port, which is then written into the two system
        // properties for the server addresses.
        int port = StandInServer.start(0, "stubs/server/seed.json");
        System.setProperty("gea.activation_server", "http://127.0.0.1:" + port + "/");
        System.setProperty("gea.check_server", "http://127.0.0.1:" + port + "/api/");
        // Granted up front so no permission prompt stops camera, location, audio or Bluetooth
        // code.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        AppState.loadAppContext(app);
        return port;
    }

    /** Runs the main looper's due tasks, a bounded number: under Robolectric the progress dialog's list scroller asks for frames without end. */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 1000 tasks per call, ending early once the looper is idle.
        for (int i = 0; i < 1000 && !main.isIdle(); i++) main.runOneTask();
    }

    /** Runs the main looper until the condition holds (network answers come on other threads). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds with a 25 ms sleep, about ten seconds of sleeping, before the final
        // assert fails the test.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            settle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Yields an empty string when no dialog is showing or it has no standard message view, so
        // callers can compare without null checks.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * Depth-first search that returns the first EditText met, or null when the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the latest dialog's field and presses its OK button. */
    public static void answer(String text) {
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Assumes the latest dialog is an appcompat AlertDialog with a text field; otherwise the
        // cast or setText throws.
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Activates the device with the code and reader mrossi, as a user does; returns the screen with its answer shown. */
    public static ActivationActivity activate(Application app, String code) throws InterruptedException {
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ((EditText) activation.findViewById(R.id.activation_code_edittext)).setText(code);
        ((EditText) activation.findViewById(R.id.username_edittext)).setText("mrossi");
        ((EditText) activation.findViewById(R.id.password_edittext)).setText("Letture2026");
        // A dialog left by an earlier activation is dismissed first, so dialogText below cannot
        // return its old message.
        if (ShadowDialog.getLatestDialog() != null)
            ShadowDialog.getLatestDialog().dismiss();
        activation.onActivateButtonClicked(null);
        String checking = app.getString(R.string.activate_checking_message);
        // Waits until a message other than the checking one shows, which is the server's answer,
        // success or refusal.
        await(() -> !dialogText().isEmpty() && !dialogText().equals(checking));
        return activation;
    }

    /** Activates the device, opens the main menu and runs its transmission ("Sì, tutto") to the end, then closes its progress; returns the menu. */
    public static MainMenuActivity transmit(Application app) throws InterruptedException {
        // The transmission needs an activated device, so the known code is used.
        activate(app, "ACT-2026-0001");
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.mainBtnSyncClick(null);
        // button1 is the positive button of the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
        DialogFragment progress = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("tasksProgressDialog");
        // The enabled confirm button of the progress dialog is taken as the end of the
        // transmission.
        await(() -> progress.getView().findViewById(R.id.confitmButton).isEnabled());
        progress.getView().findViewById(R.id.confitmButton).performClick();
        settle();
        while (shadowOf(app).getNextStartedActivity() != null) ; // the PIN screen and the others the menu opened
        return menu;
    }

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        port = startServer(app);
    }

    @After
    public void tearDown() {
        StandInServer.stop(port);
    }

    @Test
    public void unknownCodeIsRefusedKnownCodeActivatesAndShowsThePin() throws Exception {
        activate(app, "ACT-0000-0000");
        assertEquals(app.getString(R.string.activate_send_code_failed), dialogText());
        // The refused code leaves the first-activation preference false.
        assertFalse((Boolean) AppUtils.getPreference(app, "pref_first_activation", Boolean.class));

        ActivationActivity activation = activate(app, "ACT-2026-0001");
        // The success message carries the reader's PIN, 2468, which the PIN test uses again.
        assertEquals(app.getString(R.string.activate_msg_success, "2468"), dialogText());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Idling after OK lets the screen finish with RESULT_OK; the device record is then active.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activation).getResultCode());
        assertTrue((Boolean) AppUtils.getPreference(app, "pref_first_activation", Boolean.class));
        assertEquals(1, CommonsDAO.getDispositivoById(AppState.DeviceUUID).attivo);
    }

    @Test
    public void pinScreenLetsOnlyTheReadersPinThrough() throws Exception {
        activate(app, "ACT-2026-0001");
        LockPinActivity lock = Robolectric.buildActivity(LockPinActivity.class).setup().get();
        ((EditText) lock.findViewById(R.id.lockPinTxtPin)).setText("1111");
        lock.lockPinBtnConfirmClick(null);
        // A wrong PIN keeps the screen open and shows the invalid-PIN warning; the reader's PIN
        // then finishes it.
        assertFalse(lock.isFinishing());
        assertEquals(app.getString(R.string.lock_pin_invalid_warning_title), dialogText());
        ((EditText) lock.findViewById(R.id.lockPinTxtPin)).setText("2468");
        lock.lockPinBtnConfirmClick(null);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void anHourWithoutAResumedScreenBringsThePinBack() {
        Robolectric.buildActivity(Activity.class).setup();
        // After 59 idle minutes no lock screen has started; one minute more, an hour in all,
        // starts LockPinActivity from the application.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockPinActivity.class.getName(), lock.getComponent().getClassName());
    }

    @Test
    public void trackerWorkerPostsThePositions() throws Exception {
        activate(app, "ACT-2026-0001");
        PosizioneLetturista position = new PosizioneLetturista();
        position.dataoraposizione = new Date();
        position.latitudine = 45.07;
        position.longitudine = 7.68;
        position.save();
        Configuration cfg = new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build();
        // A WorkManager is installed as the delegate so scheduleTracker has one to enqueue on
        // under Robolectric.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
        AppState.Letturista.tracker = 1;
        TrackerScheduler.scheduleTracker(app);
        // The worker's run is seen from outside: the test waits until the saved position has been
        // posted and removed from the table.
        await(() -> new Select().from(PosizioneLetturista.class).count() == 0);
    }
}
