package it.fenletec.gea5.activities.reading.printer;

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
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @Test
    public void templateIsFilledFromTheReadingAndSentToThePairedPrinter() throws Exception {
        AppState.UserSettings.deviceName = "ZQ320";
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(printer).setName("ZQ320");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        Lettura reading = new Lettura();
        reading.matricola = "M-778";
        reading.utente = "Mario Rossi";
        ReadingSessionState.readings = Collections.singletonList(reading);
        ReadingSessionState.readingCount = 0;
        ReadingConfigViewPrinter config = new ReadingConfigViewPrinter();
        config.PrintContent = "! U1 Utente {utente} matricola {matricola}\r\n";

        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), PrinterActivity.class)
                .putExtra("title", "Avviso").putExtra("print_config", config);
        PrinterActivity activity = Robolectric.buildActivity(PrinterActivity.class, intent).setup().get();
        assertEquals("Avviso", ((TextView) activity.findViewById(R.id.printerLabelTile)).getText().toString());
        assertEquals("! U1 Utente Mario Rossi matricola M-778\r\n", ((TextView) activity.findViewById(R.id.printerTxtLog)).getText().toString());

        activity.findViewById(R.id.printerBtnPrint).performClick();

        BluetoothSocket socket = ReflectionHelpers.getField(activity, "socket");
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] expected = "! U1 Utente Mario Rossi matricola M-778\r\n".getBytes();
        byte[] got = new byte[expected.length];
        int n = 0;
        while (n < got.length) n += sent.read(got, n, got.length - n);
        assertEquals(new String(expected), new String(got));
    }
}
