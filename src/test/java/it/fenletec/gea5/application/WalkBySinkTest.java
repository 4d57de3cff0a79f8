/*
 * Tests GeaApplication as the listener of walk-by telegrams. download starts the local server with
 * the seed data and runs the transmission, returning the reading for SERIAL. tearDown stops that
 * server only when download has run. The first test receives a telegram over a WalkByBluetooth
 * connection to a test receiver. The second calls the listener methods directly to cover the cases
 * where a telegram must change nothing.
 */
package it.fenletec.gea5.application;

import static it.fenletec.walk_by.bluetooth.WalkByBluetoothTest.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.test.core.app.ApplicationProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import it.fenletec.gea5.activities.activation.ActivationActivityTest;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.walk_by.bluetooth.WalkByBluetooth;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothTest;
import it.fenletec.walk_by.bluetooth.entity.WalkByModel;
import it.fenletec.wmbus.config.RadioModel;
import server.StandInServer;

/** GeaApplication as the walk-by listener: a received telegram completes the downloaded reading of its radio serial. */
@RunWith(RobolectricTestRunner.class)
public class WalkBySinkTest {
    /**
     * The radio serial every lookup in both tests uses.
     */
    private static final String SERIAL = "12345678";
    private final GeaApplication app = ApplicationProvider.getApplicationContext();

    /**
     * Set by download. It stays 0 in a test that never downloads, which tearDown uses to skip the
     * stop.
     */
    private int port;

    /** The device's work as the main menu's transmission downloads it: seed reading 1005 is the radio meter of the test telegram. */
    private Lettura download() throws Exception {
        port = ActivationActivityTest.startServer(app);
        ActivationActivityTest.transmit(app);
        return ReadingsDAO.getLetturaByMatricolaRadio(SERIAL);
    }

    @After
    public void tearDown() {
        if (port > 0) StandInServer.stop(port);
    }

    @Test
    public void telegramOfTheRadioCompletesItsReadingAndStoresItsData() throws Exception {
        download();
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo()); // the phone plays the reading sound
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // as GeaApplication.onCreate joins it for a MADDALENA build with collect mode UniCo, keys as MainMenuActivity passes them
        WalkByBluetooth walkBy = new WalkByBluetooth(app, RadioModel.MADDALENA_UNICO, app);
        walkBy.start();
        // The keys are read from the database, so they are set after download has filled it.
        walkBy.setEncryptionKeys(CommonsDAO.getEncryptionKeys());
        WalkByBluetoothTest.Receiver receiver = new WalkByBluetoothTest.Receiver();
        walkBy.connect(receiver.device);
        // Polls up to 100 times, 50 ms apart, about 5 seconds in all. The loop stops early once
        // connected; on a timeout it falls through to the steps below.
        for (int i = 0; i < 100 && !walkBy.bluetoothConnected(); i++) Thread.sleep(50);
        receiver.send(WalkByBluetoothTest.telegram(KEY));
        // Same bound, waiting for the STATUS record, since the telegram's data is stored
        // asynchronously.
        for (int i = 0; i < 100 && ReadingsDAO.getRadioDatoWithMatricolaAndChiave(SERIAL, "STATUS") == null; i++) Thread.sleep(50);
        walkBy.disconnect();

        Lettura l = ReadingsDAO.getLetturaByMatricolaRadio(SERIAL);
        assertEquals("LET", l.stato);
        // The meter value is stored as text with a comma as decimal mark.
        assertEquals("12,345", l.Rilevazioni.get(0).lettura);
        assertEquals("E", l.lettura_eseguita);
        assertEquals(1, l.telelettura);
        assertEquals("[LETTURA WALKBY]", l.nota);
        RadioDato flags = ReadingsDAO.getRadioDatoWithMatricolaAndChiave(SERIAL, "ERROR_FLAGS");
        // Besides its value, the flags record carries a description, the id of the reading it
        // belongs to and the maker code.
        assertEquals("5", flags.valore);
        assertEquals("There was fraud", flags.descrizione);
        assertEquals(1005, flags.lettura_id);
        assertEquals("DME", flags.fabbricante);
        assertEquals("4", ReadingsDAO.getRadioDatoWithMatricolaAndChiave(SERIAL, "ERROR_APP").valore);
        assertEquals("4", ReadingsDAO.getRadioDatoWithMatricolaAndChiave(SERIAL, "STATUS").valore);
    }

    @Test
    public void unknownSerialFaultyMeterAndDoneReadingAreLeftAlone() throws Exception {
        // what the decoder gives for the test telegram
        HashMap<String, String> info = new HashMap<>(Collections.singletonMap("ERROR_FLAGS", "5"));
        // Delivers the same message and additional info on each run. info is a HashMap copy of the
        // immutable singleton map, so the map handed over is mutable.
        Runnable receive = () -> {
            app.onMessageReceived(Collections.singletonList(new WalkByModel("DME", SERIAL, "12.345")), "raw");
            app.onAdditionalInfoReceived(SERIAL, info, "DME", "raw", 4);
        };
        // Before download no reading has this serial, so nothing is stored.
        receive.run();
        assertNull(ReadingsDAO.getRadioDatoWithMatricolaAndChiave(SERIAL, "ERROR_FLAGS"));

        Lettura reading = download();
        // A reading marked with a metrological fault keeps state ASS and gets no radio data.
        reading.guasto_metrologico = 1;
        reading.save();
        receive.run();
        assertEquals("ASS", ReadingsDAO.getLetturaByMatricolaRadio(SERIAL).stato);
        assertNull(ReadingsDAO.getRadioDatoWithMatricolaAndChiave(SERIAL, "ERROR_FLAGS"));

        // A reading already in state LET is left alone: its first measurement stays empty and its
        // note is not the walk-by one.
        reading.guasto_metrologico = 0;
        reading.stato = "LET";
        reading.save();
        receive.run();
        Lettura l = ReadingsDAO.getLetturaByMatricolaRadio(SERIAL);
        assertEquals("", l.Rilevazioni.get(0).lettura);
        assertNotEquals("[LETTURA WALKBY]", l.nota);

        // a model of an unknown serial does not stop the ones after it in the same list
        reading.stato = "ASS";
        reading.save();
        // Completing the reading plays the reading sound, so the shadow media player needs media
        // info again.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo());
        // The first model's serial has no reading; the second model must still move SERIAL's
        // reading from ASS to LET.
        app.onMessageReceived(Arrays.asList(new WalkByModel("DME", "87654321", "1"), new WalkByModel("DME", SERIAL, "12.345")), "raw");
        assertEquals("LET", ReadingsDAO.getLetturaByMatricolaRadio(SERIAL).stato);
    }
}
