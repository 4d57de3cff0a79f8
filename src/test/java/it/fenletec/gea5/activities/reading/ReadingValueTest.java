package it.fenletec.gea5.activities.reading;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.AppState;
import app.reading.ReadingSessionState;

import com.activeandroid.query.Select;

import it.fenletec.gea5.activities.map.MapActivity;
import it.fenletec.gea5.activities.reading.printer.PrinterActivity2;
import it.fenletec.gea5.activities.reading.signature.SignatureActivity;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFirma;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.smat.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadingValueTest {

    /**
     * Writes into the value field of the reading screen's current page.
     */
    static void enterValue(String value) {
        ((EditText) ReadingSessionState.activityHandler.getView().findViewById(R.id.contentReadValue)).setText(value);
    }

    @Test
    public void valueConfirmedThroughTheChainIsSavedAsRead() throws Exception {
        // Seed L01 (regular reading) asks for the customer's signature and has a print label; a printer is set.
        ReadingScreen.download();
        // With a device name set the chain goes on to the print step; a printer is looked up by
        // this name.
        AppState.UserSettings.deviceName = "PB32";
        ReadingActivity screen = ReadingScreen.open(0);
        Lettura reading = ReadingSessionState.getCurrentReading();
        File photo = ReadingScreen.takePhoto(screen); // the configuration asks for the meter photo

        enterValue("8100");
        ReadingScreen.idle();
        ((Spinner) ReadingSessionState.activityHandler.getView().findViewById(R.id.contentReadSegnalazione)).setSelection(1); // L01
        ReadingScreen.idle();
        screen.findViewById(R.id.readingContentBtnGps).performClick();
        ReadingScreen.idle();

        // No GPS fix: the point is picked on the map and the chain goes on from the result.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReadingScreen.idle();
        Intent map = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        shadowOf(screen).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("target_lat", 45.0712).putExtra("target_long", 7.6879));
        ReadingScreen.idle();

        // The signature screen as the chain starts it returns a signature over 5 KB (its pad: SignatureActivityTest;
        // Robolectric draws no pixels here, so a pad's blank JPEG stays under the chain's 5 KB rule).
        Intent sign = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SignatureActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals("501001", sign.getStringExtra("addcustomoverlay"));
        // 6000 bytes is over the chain's 5 KB rule (5 × 1024 = 5120), so the signature is
        // accepted.
        File signature = new File(ReadingScreen.app.getFilesDir(), "000001_000001_F_20261201_100000.jpg");
        try (FileOutputStream out = new FileOutputStream(signature)) { out.write(new byte[6000]); }
        shadowOf(screen).receiveResult(sign, Activity.RESULT_OK, new Intent().putExtra("fileName", signature.getName()).putExtra("filePath", signature.getPath()));
        ReadingScreen.idle();

        // Then the print screen with L01's label: print, save, and its result goes back to the chain.
        Intent print = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The print screen is built from the intent the chain started, so the label text comes
        // from what the chain put in it.
        PrinterActivity2 printer = Robolectric.buildActivity(PrinterActivity2.class, print).setup().get();
        assertEquals("Contatore M001001 letto\n", ((TextView) printer.findViewById(R.id.printer_text)).getText().toString());
        printer.findViewById(R.id.printer_button_print).performClick();
        printer.findViewById(R.id.printer_button_save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReadingScreen.idle();
        // The print screen's own result code and intent go back to the chain as if it had returned
        // them.
        shadowOf(screen).receiveResult(print, shadowOf(printer).getResultCode(), shadowOf(printer).getResultIntent());
        ReadingScreen.idle();

        Lettura saved = ReadingsDAO.getLetturaById(reading.lettura_id);
        assertEquals("LET", saved.stato);
        assertEquals("8100", saved.Rilevazioni.get(0).lettura);
        assertEquals("45.0712", saved.latitudine);
        assertEquals("L01", saved.segn1);
        LetturaFirma stored = new Select().from(LetturaFirma.class).where("lettura_id = ?", reading.lettura_id).executeSingle();
        assertEquals(signature.getPath(), stored.percorso_file);
        LetturaFoto meter = new Select().from(LetturaFoto.class).where("lettura_id = ?", reading.lettura_id).executeSingle();
        assertEquals(photo.getPath(), meter.percorso_file);
        assertEquals(1, meter.indice_foto);
        // After the save the pager moves on from the first reading to the next.
        assertEquals(1, screen.contentPager.getCurrentItem());
    }

    @Test
    public void valueTheRulesRefuseIsNotSaved() throws Exception {
        ReadingScreen.download();
        // Reading 1007 holds only the Ct check entry: a value there needs an ordinary measurement too.
        ReadingActivity screen = ReadingScreen.open(6);
        ReadingScreen.takePhoto(screen);
        enterValue("8100");
        ReadingScreen.confirm(screen);

        assertEquals("Attenzione: Compila il campo richiesto dalla segnalazione: Ct", ReadingScreen.dialogText());
        assertEquals("ASS", ReadingsDAO.getLetturaById(1007).stato);
        // A refused value leaves the reading in state ASS and the pager on the same reading.
        assertEquals(6, screen.contentPager.getCurrentItem());
    }
}
