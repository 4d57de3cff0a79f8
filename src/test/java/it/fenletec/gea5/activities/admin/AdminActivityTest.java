/*
 * Runs the administration screen's jobs against the local server after a full activation and
 * transmission: the restore from the server, the terminal number change and opening the query
 * screen, the last two behind the admin code. Each test starts from the device state that transmit
 * leaves and a freshly built AdminActivity, and stops the server afterward. restore drives the
 * confirmation dialog and waits on the same progress dialog as the main menu's transmission.
 */
package it.fenletec.gea5.activities.admin;

import static it.fenletec.gea5.activities.activation.ActivationActivityTest.answer;
import static it.fenletec.gea5.activities.activation.ActivationActivityTest.await;
import static it.fenletec.gea5.activities.activation.ActivationActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppState;
import app.core.AppUtils;
import app.prefs.EncryptedPreferences;
import app.rest.GeaApi;
import app.rest.RestClient;
import it.fenletec.gea5.activities.activation.ActivationActivityTest;
import it.fenletec.gea5.activities.query.QueryActivity;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.smat.R;
import server.StandInServer;

/** The administration screen's jobs against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {

    /**
     * Port from startServer, used by stopServer to stop that instance.
     */
    private int port;
    private AdminActivity admin;

    @Before
    public void activateAndTransmit() throws Exception {
        port = ActivationActivityTest.startServer(ApplicationProvider.getApplicationContext());
        ActivationActivityTest.transmit(ApplicationProvider.getApplicationContext()); // the device as the main menu's transmission leaves it
        admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        StandInServer.stop(port);
    }

    /** Confirms the restore and waits until every task of the progress dialog has ended. */
    private void restore() throws InterruptedException {
        // The restore asks for confirmation first; its positive button starts the tasks shown in
        // the tasksProgressDialog fragment.
        admin.adminBtnSyncRefreshClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        DialogFragment progress = (DialogFragment) admin.getSupportFragmentManager().findFragmentByTag("tasksProgressDialog");
        // The enabled confirm button is taken as the end of all tasks, then pressed to close the
        // dialog.
        await(() -> progress.getView().findViewById(R.id.confitmButton).isEnabled());
        progress.getView().findViewById(R.id.confitmButton).performClick();
        settle();
    }

    @Test
    public void restoreReplacesTheLocalDataWithTheServersWork() throws Exception {
        // A reading with id 999, absent from the server's work, is local data the restore must
        // drop.
        Lettura stale = new Lettura();
        stale.lettura_id = 999;
        stale.stato = "ASS";
        stale.save();

        restore();

        assertNull(ReadingsDAO.getLetturaById(999));
        // Afterward the tables hold exactly the server's 7 readings and 2 entities, and the reader
        // number is the server's 17.
        assertEquals(7, new Select().from(Lettura.class).count());
        assertEquals(2, new Select().from(Ente.class).count());
        assertEquals(17, AppState.Letturista.letturista_numero);
    }

    @Test
    public void aReadingCancelledOnTheServerIsRemovedBeforeTheUploadSoTheRestoreGoesThrough() throws Exception {
        // An FCM token and the first-activation flag are written to the encrypted preferences
        // before the restore.
        EncryptedPreferences prefs = new EncryptedPreferences(admin, admin.getString(R.string.preference_gea));
        prefs.putString("fcmToken", "token-1");
        new EncryptedPreferences(admin, admin.getPackageName() + "_preferences_crypt").putBoolean("pref_first_activation", true);
        // Reading 1008 is saved as read (LET, E), so it has a result waiting to be uploaded.
        Lettura cancelled = new Lettura();
        cancelled.lettura_id = 1008;
        cancelled.stato = "LET";
        cancelled.lettura_eseguita = "E";
        cancelled.save();

        restore();

        // The read reading is gone rather than uploaded, and the restore still ends with the
        // server's 7 readings.
        assertNull(ReadingsDAO.getLetturaById(1008));
        assertEquals(7, new Select().from(Lettura.class).count());
    }

    @Test
    public void terminalNumberChangeBehindTheAdminCodeReachesTheServerAndIsKept() throws Exception {
        View button = admin.findViewById(R.id.admin_changeterminal);
        admin.adminBtnChangeTerminalNumber(button);
        // A wrong admin code closes the prompt without asking for a number.
        answer("000000000000");
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        admin.adminBtnChangeTerminalNumber(button);
        // The code from AppUtils.getDateCode is accepted and leads to a second prompt, answered
        // with the new number 42.
        answer(AppUtils.getDateCode());
        answer("42");

        GeaApi api = RestClient.createService(admin, GeaApi.class);
        // The server is polled through the app's own REST service until its first reader has
        // number 42; any exception counts as not yet.
        await(() -> {
            try {
                return api.getLetturisti().execute().body().data.get(0).letturista_numero == 42;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(42, api.getLetturisti().execute().body().data.get(0).letturista_numero);
        assertEquals(42, AppState.Letturista.letturista_numero);
        // The local table keeps a single reader record, now with number 42.
        Letturista stored = new Select().from(Letturista.class).executeSingle();
        assertEquals(42, stored.letturista_numero);
        assertEquals(1, new Select().from(Letturista.class).count());
    }

    @Test
    public void theQueryScreenOpensOnlyWithTheAdminCode() {
        View button = admin.findViewById(R.id.admin_query);
        admin.adminBtnQuery(button);
        // A wrong code starts nothing; the code from getDateCode then opens QueryActivity.
        answer("123");
        assertNull(shadowOf(admin).getNextStartedActivity());

        admin.adminBtnQuery(button);
        answer(AppUtils.getDateCode());
        assertEquals(QueryActivity.class.getName(), shadowOf(admin).getNextStartedActivity().getComponent().getClassName());
    }
}
