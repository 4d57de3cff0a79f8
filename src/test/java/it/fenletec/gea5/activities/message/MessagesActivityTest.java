/*
 * Checks that opening a message in MessagesActivity shows its content, marks it read locally and
 * reports it to the server. The test starts a StandInServer and gets an access token from it. It
 * stores the token in EncryptedPreferences and the server address in AppState.Dispositivo, then
 * saves one unread Messaggio. After the click it polls readOnServer, because the server call
 * finishes after the dialog is shown.
 */
package it.fenletec.gea5.activities.message;

import static app.ui.BaseActivityTest.readOnServer;
import static app.ui.BaseActivityTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import app.core.AppState;
import app.prefs.EncryptedPreferences;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.smat.R;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

    private int port;

    @After
    public void stopServer() {
        server.StandInServer.stop(port);
    }

    @Test
    public void aMessageOpenedFromTheListIsMarkedReadOnTheServer() throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        ActiveAndroid.initialize(ctx);
        port = server.StandInServer.start(0, "stubs/server/seed.json");
        String base = "http://127.0.0.1:" + port + "/";
        String token = token(base);
        AppState.Dispositivo = new Dispositivo();
        AppState.Dispositivo.rest_server = base;
        // The token is written before the activity starts, so it is already stored when the
        // message is opened.
        new EncryptedPreferences(ctx, ctx.getString(R.string.preference_gea)).putString("accessToken", token);
        Messaggio message = new Messaggio();
        message.id = 2;
        message.titolo = "Avviso a tutti";
        message.contenuto = "Chiusura sede venerdì.";
        message.data_ora = new Date();
        // Unread at the start, so both the local flag and the server state show the effect of the
        // click.
        message.flag_letto = false;
        message.save();

        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        ListView list = messages.findViewById(R.id.messagesList);
        assertEquals(1, list.getAdapter().getCount());
        // Simulates tapping the first row, with a null view and position and id 0.
        list.performItemClick(null, 0, 0);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Chiusura sede venerdì.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The local flag is already set once the dialog is up, before the server has confirmed
        // anything.
        assertTrue(CommonsDAO.getMessaggioById(2).flag_letto);
        boolean read = false;
        // Up to 100 rounds of 50 ms, about five seconds. Each round runs pending main-looper tasks
        // and asks the server whether message 2 is read.
        for (int i = 0; i < 100 && !read; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            read = readOnServer(base, token, 2);
        }
        assertTrue(read);
    }
}
