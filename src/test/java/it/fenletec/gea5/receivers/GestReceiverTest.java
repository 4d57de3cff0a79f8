/*
 * Checks that a telereading broadcast closes the downloaded reading of the meter it names. After
 * the seed data is downloaded, the broadcast for M001003 must leave that reading in state LET,
 * marked as telereading and done, with the telereading note and the broadcast value.
 */
package it.fenletec.gea5.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import it.fenletec.gea5.activities.activation.ActivationActivityTest;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestReceiverTest {

    @Test
    public void telereadingBroadcastClosesTheDownloadedReading() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        int port = ActivationActivityTest.startServer(app);
        ActivationActivityTest.transmit(app);

        // Lettura is sent as an int, while the stored measurement is expected as the string "321".
        app.sendBroadcast(new Intent("it.gestsrl.amrgest.AMR_MESSAGE").putExtra("Status", "OK")
                .putExtra("Matricola", "M001003").putExtra("Lettura", 321).putExtra("Data", "20261212").putExtra("Ora", "101500"));
        // Idling delivers the broadcast to the receiver. The server is stopped before the
        // assertions, so a failing assertion still leaves it stopped.
        shadowOf(Looper.getMainLooper()).idle();
        StandInServer.stop(port);

        Lettura saved = ReadingsDAO.getLetturaByMatricola("M001003");
        assertEquals("LET", saved.stato);
        assertEquals(1, saved.telelettura);
        assertEquals("E", saved.lettura_eseguita);
        assertEquals("[TELELETTURA]", saved.nota);
        assertEquals("321", saved.Rilevazioni.get(0).lettura);
    }
}
