/*
 * Exercises the census screens: PuntiPagerActivity lists intake points and the delivery points of
 * the selected one, and PuntoPresaActivity and PuntoErogazioneActivity edit them. Every test
 * starts from the same downloaded data and a fixed GPS position. The tests create a new point,
 * edit a downloaded one and check the delivery-point code rules, then read the results back
 * through PreseDAO.getPreseToUpload. Screens started by other screens are built from the intent
 * the shadow recorded. Camera results and dialogs are driven by the private helpers.
 */
package it.fenletec.gea5.activities.puntiprese;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import app.core.AppState;
import app.core.BluetoothSession;

import com.activeandroid.query.Select;

import it.fenletec.gea5.activities.activation.ActivationActivityTest;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.smat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Supply-point census (punti presa / punti erogazione) through PuntiPagerActivity, on the census configuration and points the transmission downloads. */
@RunWith(RobolectricTestRunner.class)
public class SupplyPointCensusTest {
    /**
     * The test application, shared by the server, the transmission, the GPS helper and the DAO
     * calls.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private int port;

    @Before
    public void setUp() throws Exception {
        // The server must be up before transmit, which downloads from it.
        port = ActivationActivityTest.startServer(app);
        ActivationActivityTest.transmit(app);
        // The device's GPS fix (no location service under Robolectric).
        AppState.gpsHelper = new BluetoothSession(app, null) {
            // Overriding hasLocation, getLatitude and getLongitude fixes the position that the
            // tests later expect in saved points.
            @Override public boolean hasLocation() { return true; }
            @Override public double getLatitude() { return 45.0712; }
            @Override public double getLongitude() { return 7.6879; }
        };
    }

    @After
    public void tearDown() {
        StandInServer.stop(port);
    }

    @Test
    public void censusOfNewSupplyPointIsSavedForUpload() throws Exception {
        PuntiPagerActivity pager = Robolectric.buildActivity(PuntiPagerActivity.class).setup().get();
        // The handler ignores its null view and records an intent for PuntoPresaActivity, which
        // the test builds itself.
        pager.onNewButtonClicked(null);
        Intent started = shadowOf(pager).getNextStartedActivity();
        PuntoPresaActivity presa = Robolectric.buildActivity(PuntoPresaActivity.class, started).setup().get();
        // The new point takes its latitude from gpsHelper and shows it as 45.0712.
        assertEquals("45.0712", ((EditText) presa.findViewById(R.id.latitudineText)).getText().toString());

        // The configuration asks for one photo: without it nothing is saved.
        presa.findViewById(R.id.saveButton).performClick();
        // The failed save queued nothing for upload.
        assertTrue(PreseDAO.getPreseToUpload(app).isEmpty());
        assertEquals(2, new Select().from(PuntoPresa.class).count()); // the downloaded ones
        takePhoto(presa);
        presa.findViewById(R.id.saveButton).performClick();
        // Runs posted main-looper work so the follow-up dialog is showing before clickDialog looks
        // for it.
        idle();
        // A new intake point goes on to its first delivery point.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        PuntoErogazioneActivity erogazione = Robolectric.buildActivity(PuntoErogazioneActivity.class, shadowOf(presa).getNextStartedActivity()).setup().get();
        takePhoto(erogazione);
        ((EditText) erogazione.findViewById(R.id.noteText)).setText("contatore in nicchia");
        erogazione.findViewById(R.id.saveButton).performClick();
        idle();
        // Declining the prompt after this save closes the screen instead of going on to another
        // point.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(erogazione.isFinishing());

        List<PuntoPresa> toUpload = PreseDAO.getPreseToUpload(app);
        assertEquals(1, toUpload.size());
        PuntoPresa saved = toUpload.get(0);
        // The generated punto_presa_id must begin with 17. Latitude and longitude come from the
        // overridden GPS fix, stored in latitudine and gps_longitudine.
        assertTrue(saved.punto_presa_id.startsWith("17"));
        assertEquals(45.0712, saved.latitudine, 1e-9);
        assertEquals(7.6879, saved.gps_longitudine, 1e-9);
        assertEquals(1, saved.photos.size());
        assertEquals(1, saved.puntiErogazione.size());
        assertEquals("contatore in nicchia", saved.puntiErogazione.get(0).note);
        // The delivery point refers to its intake point through the same punto_presa_id, and each
        // screen contributed one photo.
        assertEquals(saved.punto_presa_id, saved.puntiErogazione.get(0).punto_presa_id);
        assertEquals(1, saved.puntiErogazione.get(0).photos.size());
    }

    @Test
    public void editOfDownloadedSupplyPointIsSavedForUpload() throws Exception {
        PuntiPagerActivity pager = Robolectric.buildActivity(PuntiPagerActivity.class).setup().get();
        // The first fragment of the pager holds the intake-point list, and its root view is the
        // RecyclerView.
        RecyclerView prese = (RecyclerView) pager.getSupportFragmentManager().getFragments().get(0).getView();
        // Rows get view holders only after layout, so the list is measured and laid out first.
        layout(prese);
        prese.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.editButton).performClick();
        PuntoPresaActivity presa = Robolectric.buildActivity(PuntoPresaActivity.class, shadowOf(pager).getNextStartedActivity()).setup().get();
        assertEquals("PP-0001", ((EditText) presa.findViewById(R.id.codicePresaText)).getText().toString());
        ((EditText) presa.findViewById(R.id.noteText)).setText("chiusino rotto");
        takePhoto(presa);
        presa.findViewById(R.id.saveButton).performClick();
        // A valid save of a downloaded point sets RESULT_OK at once, with no follow-up dialog.
        assertEquals(Activity.RESULT_OK, shadowOf(presa).getResultCode());

        // Selecting the intake point lists its delivery points on the second page.
        prese.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        RecyclerView erogazioni = (RecyclerView) pager.getSupportFragmentManager().getFragments().get(1).getView();
        layout(erogazioni);
        erogazioni.findViewHolderForAdapterPosition(0).itemView.performClick();
        PuntoErogazioneActivity erogazione = Robolectric.buildActivity(PuntoErogazioneActivity.class, shadowOf(pager).getNextStartedActivity()).setup().get();
        // The code of a downloaded delivery point cannot be edited.
        assertTrue(!erogazione.findViewById(R.id.codiceErogazioneText).isEnabled());
        ((EditText) erogazione.findViewById(R.id.noteText)).setText("sostituita valvola");
        takePhoto(erogazione);
        erogazione.findViewById(R.id.saveButton).performClick();
        idle();
        // No reading carries the linked customer code here: the operator confirms it.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(erogazione).getResultCode());

        List<PuntoPresa> toUpload = PreseDAO.getPreseToUpload(app);
        assertEquals(1, toUpload.size());
        assertEquals("chiusino rotto", toUpload.get(0).note);
        assertEquals("sostituita valvola", toUpload.get(0).puntiErogazione.get(0).note);
        // After the confirmation, campo_collegato holds 501001.
        assertEquals("501001", toUpload.get(0).puntiErogazione.get(0).campo_collegato);
    }

    @Test
    public void scannedOrTypedDeliveryPointCodeMustBeNewAndFollowTheRule() throws Exception {
        // Set before any screen is built. The scan below then arrives as key code 520 followed by
        // the ACTION_DECODE_DATA broadcast.
        ShadowBuild.setManufacturer("QUALCOMM");
        ShadowBuild.setModel("EA500");
        PuntiPagerActivity pager = Robolectric.buildActivity(PuntiPagerActivity.class).setup().get();
        ((Spinner) pager.findViewById(R.id.configurazioneSpinner)).setSelection(1); // the configuration that leaves the code to the operator
        RecyclerView prese = (RecyclerView) pager.getSupportFragmentManager().getFragments().get(0).getView();
        layout(prese);
        prese.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        pager.onNewButtonClicked(null);
        PuntoErogazioneActivity screen = Robolectric.buildActivity(PuntoErogazioneActivity.class, shadowOf(pager).getNextStartedActivity()).setup().get();
        takePhoto(screen);
        EditText code = screen.findViewById(R.id.codiceErogazioneText);
        // The broadcast carries the bytes of E7 with length 2, which must land in the code field.
        screen.onKeyDown(520, new KeyEvent(KeyEvent.ACTION_DOWN, 520));
        app.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", "E7".getBytes()).putExtra("length", 2));
        idle();
        assertEquals("E7", code.getText().toString());
        screen.findViewById(R.id.saveButton).performClick();
        // E7 fails the configured format, PE-0001 already exists, and PE-0102 is accepted. Only
        // that last save adds a delivery point under PP-0101.
        assertEquals("Formato campo non corretto.", String.valueOf(code.getError()));
        code.setText("PE-0001");
        screen.findViewById(R.id.saveButton).performClick();
        assertEquals("Esiste già un punto di erogazione con questo codice.", String.valueOf(code.getError()));
        assertEquals(0, PreseDAO.getPuntiErogazioneByPresaId("PP-0101", null, true).size());
        code.setText("PE-0102");
        screen.findViewById(R.id.saveButton).performClick();
        assertEquals(1, PreseDAO.getPuntiErogazioneByPresaId("PP-0101", null, true).size());
    }

    /** The camera's answer: a photo file in the folder the screen asked for. */
    private void takePhoto(Activity screen) throws Exception {
        // Each screen has its own onPhotoButtonClicked, so the cast is chosen by type. Any other
        // Activity fails the second cast.
        if (screen instanceof PuntoPresaActivity) ((PuntoPresaActivity) screen).onPhotoButtonClicked(null);
        else ((PuntoErogazioneActivity) screen).onPhotoButtonClicked(null);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The file goes into the directory named by the camera intent's folder extra. Its name
        // comes from System.nanoTime, so repeated photos get distinct names.
        File photo = new File(AppState.StorageEngine.getDirectory(app, camera.getStringExtra("folder")), System.nanoTime() + ".jpg");
        // An 8x8 bitmap compressed as JPEG at quality 90 gives a real image file.
        try (FileOutputStream out = new FileOutputStream(photo)) { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
        // The result is delivered for the same request intent, with filePath pointing at the file.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("filePath", photo.getAbsolutePath()));
    }

    /**
     * Clicks a button of the latest dialog, failing if none was shown, then idles so the click's
     * work runs.
     */
    private static void clickDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
        idle();
    }

    private static void layout(RecyclerView list) {
        idle();
        // 1080 by 1920 pixels is room enough for the first rows to get view holders.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * Runs the tasks already queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
