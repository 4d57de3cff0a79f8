/*
 * Tests how ImagerScanner picks a scanner from the manufacturer and model that ShadowBuild sets
 * before each scanner is built. An EDA70 reads through BarcodeReader, an EA500 through the decode
 * broadcast, and other devices get no scanner. Each listener callback is recorded as one string in
 * events, so a single comparison checks their order and arguments.
 */
package it.fenletec.gea5.imager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.honeywell.aidc.BarcodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagerScannerTest {

    /**
     * JUnit creates a new test instance per test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Sets the build values before construction, then idles the main looper so work posted by the
     * constructor has run before the scanner is returned.
     */
    private ImagerScanner scannerOn(String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        ImagerScanner scanner = new ImagerScanner(ApplicationProvider.getApplicationContext(), new ImagerScanner.ImagerScannerListener() {
            public void scannerResult(String aimid, String codeID, String result) { events.add("read " + aimid + " " + codeID + " " + result); }
            public void scannerStarted(boolean result) { events.add("started " + result); }
            public void scannerStopped(boolean result) { events.add("stopped " + result); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return scanner;
    }

    @Test
    public void honeywellImagerDeliversTheBarcodeItReads() {
        ImagerScanner scanner = scannerOn("Honeywell", "EDA70");
        scanner.startScanner();
        assertTrue(scanner.mIsScanning);

        // The arguments are data, code id and AIM id, in that order. The expected event shows them
        // reaching scannerResult as AIM id, code id and data.
        BarcodeReader.presentBarcode("PDR0012345", "j", "]C0");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[started true, read ]C0 j PDR0012345]", events.toString());
        scanner.onDestroy();
    }

    @Test
    public void unitechScannerDeliversTheDecodeBroadcast() {
        ImagerScanner scanner = scannerOn("QUALCOMM", "EA500");
        // The broadcast is sent after onResume and startScanner; onPause closes the test.
        scanner.onResume();
        scanner.startScanner();

        Context ctx = ApplicationProvider.getApplicationContext();
        // A "length" of 8 cuts the 11 bytes of "MATR-778XYZ" to "MATR-778". This path carries no
        // AIM or code id, which arrive as empty strings, hence three spaces after "read".
        ctx.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", "MATR-778XYZ".getBytes()).putExtra("length", 8));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[started true, read   MATR-778]", events.toString());
        scanner.onPause();
    }

    @Test
    public void otherDevicesHaveNoScanner() {
        ImagerScanner scanner = scannerOn("Google", "Pixel");
        scanner.startScanner();
        // With no scanner, start leaves mIsScanning false and fires no callback, not even
        // scannerStarted(false).
        assertEquals(false, scanner.mIsScanning);
        assertTrue(events.isEmpty());
    }
}
