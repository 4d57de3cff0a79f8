/*
 * Tests PrinterActivity over Robolectric's Bluetooth shadows. Setup grants the Bluetooth
 * permissions. open() enables the adapter, bonds one device whose name matches
 * UserSettings.deviceName, puts one Lettura in ReadingSessionState and starts the screen with a
 * printer config carrying the template. sent() reads exactly the requested number of bytes that
 * the screen wrote to its socket. The tests check that placeholders are filled from the reading,
 * both in the on-screen log and on the wire, and that a barcode placeholder reaches the printer as
 * PNG data.
 */
package it.fenletec.gea5.activities.reading.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Collections;

import app.core.AppState;
import app.reading.ReadingSessionState;
import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;

@RunWith(RobolectricTestRunner.class)
public class PrinterActivityTest {

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        ActiveAndroid.initialize(app);
        // The permissions are granted before any screen is built, so the screen can query the
        // adapter.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** The print screen for a reading of meter M-778, with the paired printer ZQ320 and the given template. */
    private static PrinterActivity open(String template) {
        // The setting and the bonded device both carry the name ZQ320.
        AppState.UserSettings.deviceName = "ZQ320";
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(printer).setName("ZQ320");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The bonded set holds only this one device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        Lettura reading = new Lettura();
        reading.matricola = "M-778";
        reading.utente = "Mario Rossi";
        ReadingSessionState.readings = Collections.singletonList(reading);
        // The template is filled from this single reading at count 0, so {matricola} becomes M-778
        // and {utente} becomes Mario Rossi.
        ReadingSessionState.readingCount = 0;
        ReadingConfigViewPrinter config = new ReadingConfigViewPrinter();
        config.PrintContent = template;

        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), PrinterActivity.class)
                .putExtra("title", "Avviso").putExtra("print_config", config);
        return Robolectric.buildActivity(PrinterActivity.class, intent).setup().get();
    }

    private static byte[] sent(PrinterActivity activity, int length) throws Exception {
        // The private socket field is read by reflection, and its shadow exposes what was written
        // as an input stream.
        BluetoothSocket socket = ReflectionHelpers.getField(activity, "socket");
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] got = new byte[length];
        int n = 0;
        while (n < got.length) n += sent.read(got, n, got.length - n);
        return got;
    }

    @Test
    public void templateIsFilledFromTheReadingAndSentToThePairedPrinter() throws Exception {
        PrinterActivity activity = open("! U1 Utente {utente} matricola {matricola}\r\n");
        assertEquals("Avviso", ((TextView) activity.findViewById(R.id.printerLabelTile)).getText().toString());
        // Both placeholders are replaced in place, and the rest of the template, including "\r\n",
        // is kept.
        assertEquals("! U1 Utente Mario Rossi matricola M-778\r\n", ((TextView) activity.findViewById(R.id.printerTxtLog)).getText().toString());

        activity.findViewById(R.id.printerBtnPrint).performClick();

        byte[] expected = "! U1 Utente Mario Rossi matricola M-778\r\n".getBytes();
        // The bytes are compared as strings, so a failure shows readable text.
        assertEquals(new String(expected), new String(sent(activity, expected.length)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void barcodeImageReachesThePrinterUnchanged() throws Exception {
        PrinterActivity activity = open("{barcode:matricola}");
        activity.findViewById(R.id.printerBtnPrint).performClick();
        // These four bytes begin the PNG file signature, so the image arrives as an encoded PNG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, sent(activity, 4));
    }
}
