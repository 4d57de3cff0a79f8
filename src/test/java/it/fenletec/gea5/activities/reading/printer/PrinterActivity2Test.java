/*
 * Robolectric tests of PrinterActivity2. The intent's ARG_CONFIG_PRINT template has bracketed
 * field names replaced from the current reading in ReadingSessionState. The filled text is shown
 * in printer_text, with a newline after every line. Printing goes one of two ways. One is a bonded
 * Bluetooth printer matched by name, recorded in LabelPrinter.printed. The other is an ESC/POS
 * print service app, when its package is installed, started with an intent. setUp initialises the
 * ActiveAndroid database and grants the Bluetooth permissions before each test builds the
 * activity.
 */
package it.fenletec.gea5.activities.reading.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;
import com.honeywell.mobility.print.LabelPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.core.AppState;
import app.reading.ReadingSessionState;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;

@RunWith(RobolectricTestRunner.class)
public class PrinterActivity2Test {

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        // The database must be ready because the first test saves a GeaSystem row.
        ActiveAndroid.initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** Reading 1001 is the current one; the intent carries the receipt template. */
    private static Intent receiptOfReading1001() {
        // Only the two fields the template names, plus the id, are filled; the template's other
        // text is copied as is.
        Lettura reading = new Lettura();
        reading.lettura_id = 1001;
        reading.localita = "Roma";
        reading.matricola = "M-778";
        // The current reading must be set before the activity is built, since the template is
        // already filled when setup() returns.
        ReadingSessionState.setCurrentReading(reading);
        return new Intent(ApplicationProvider.getApplicationContext(), PrinterActivity2.class)
                .putExtra("ARG_CONFIG_PRINT", "ACQUE DEMO\nComune [localita]\nMatricola [matricola]");
    }

    @Test
    public void printsTheReceiptTemplateOnThePairedIntermecPrinterAndSaves() throws Exception {
        GeaSystem system = new GeaSystem();
        // The saved system id decides which printer path the activity takes.
        system.system_id = 3; // Intermec, through the Honeywell label printer
        system.save();
        // The configured device name matches the bonded device's name below; that match is how the
        // printer is picked from the bonded list.
        AppState.UserSettings.deviceName = "PB32";
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("PB32");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is enabled and reports this single bonded device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        Intent intent = receiptOfReading1001().putExtra("PARAM_TITLE", "Stampa cartolina");
        PrinterActivity2 activity = Robolectric.buildActivity(PrinterActivity2.class, intent).setup().get();
        assertEquals("ACQUE DEMO\nComune Roma\nMatricola M-778\n", ((TextView) activity.findViewById(R.id.printer_text)).getText().toString());
        // Save stays disabled until something has been printed.
        assertTrue(!activity.findViewById(R.id.printer_button_save).isEnabled());

        // LabelPrinter.printed is a static list, so the test counts from its current size rather
        // than from zero.
        int before = LabelPrinter.printed.size();
        activity.findViewById(R.id.printer_button_print).performClick();
        TextView status = activity.findViewById(R.id.status_value);
        // Printing completes asynchronously. The loop polls up to 100 times, 50 ms apart (about 5
        // seconds). Each time it idles the main looper so posted status updates reach
        // status_value, until the status starts with "Number of bytes".
        for (int i = 0; i < 100 && !status.getText().toString().startsWith("Number of bytes"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before + 1, LabelPrinter.printed.size());
        String label = LabelPrinter.printed.get(before);
        assertTrue(label, label.startsWith("ItemLabel@PB32_Fingerprint bt://00:11:22:33:44:55"));
        // Each filled template line lands in its own named item: agency, city and the meter
        // number.
        assertTrue(label, label.contains("ItemAgency=ACQUE DEMO") && label.contains("ItemCity=Comune Roma") && label.contains("ItemNp=Matricola M-778"));

        activity.findViewById(R.id.printer_button_save).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Save asks for confirmation. The positive button finishes the activity with RESULT_OK.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void printServiceGetsEachLineOnItsOwnLine() throws Exception {
        PackageInfo service = new PackageInfo();
        service.packageName = "com.loopedlabs.escposprintservice";
        // Installing a package with this name is enough to switch printing to the print-service
        // intent; no Bluetooth setup is needed.
        shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).installPackage(service);
        Intent intent = receiptOfReading1001();
        PrinterActivity2 activity = Robolectric.buildActivity(PrinterActivity2.class, intent).setup().get();
        activity.findViewById(R.id.printer_button_print).performClick();

        Intent print = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.escpos.intent.action.PRINT", print.getAction());
        // PRINT_DATA carries the same filled text as the screen, as bytes, one template line per
        // line.
        assertEquals("ACQUE DEMO\nComune Roma\nMatricola M-778\n", new String(print.getByteArrayExtra("PRINT_DATA")));
    }
}
