/*
 * Drives the reading screen through the ReadingScreen helpers. Each test downloads the work, opens
 * a reading by index, fills a section and confirms, then checks the stored reading, the activity
 * rows or the stock. The tests cover meter activities filled from a QR result, checking and
 * installing a new meter serial, consumables taken from stock, required diagnostic voices stored
 * in order, and a tag check run through an external NFC app. Confirming runs a chain of checks: a
 * failing check shows a dialog whose text is asserted, and a passing chain goes on to the position
 * step.
 */
package it.fenletec.gea5.activities.reading;

import static it.fenletec.gea5.activities.reading.ReadingScreen.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import app.reading.ReadingSessionState;

import com.activeandroid.query.Select;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;
import it.fenletec.gea5.smat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadingSections2Test {

    /**
     * Returns the single ActivityEntity of reading 1004 with the given act_name; open(3) shows
     * that reading in these tests.
     */
    private static ActivityEntity activity(String name) {
        return new Select().from(ActivityEntity.class).where("reading_id = ?", 1004).and("act_name = ?", name).executeSingle();
    }

    @Test
    public void activitiesOnTheMeterAreRecorded() throws Exception {
        ReadingScreen.download();
        ReadingActivity screen = ReadingScreen.open(3);
        ((RadioButton) ReadingScreen.section(0).findViewById(R.id.contentReadingActChoiceA)).setChecked(true);
        // The plate's QR code fills the text field; its pattern picks the class from the catalogue.
        ReadingScreen.section(3).findViewById(R.id.contentReadingActQrCode).performClick();
        // The QR button starts an activity for result, and the result hands back the text CL-B in
        // the result extra.
        Intent qr = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("result", "CL-B"));
        // idle lets the screen handle the result before confirming.
        ReadingScreen.idle();
        ReadingScreen.confirm(screen);

        // Choice A records Sì for sostituito, the plate keeps the scanned text, and the class
        // description comes from the catalogue entry the pattern matched.
        assertEquals("Sì", activity("sostituito").act_value);
        assertEquals("CL-B", activity("targhetta").act_value);
        assertEquals("Classe B", activity("classe").act_description);
    }

    @Test
    public void installedMeterSerialIsCheckedAndMarkedInstalled() throws Exception {
        ReadingScreen.download();
        ReadingActivity screen = ReadingScreen.open(3);
        EditText serial = page().findViewById(R.id.contentReadingMagazzinoEditText);
        // A serial not loaded on this terminal is refused with the dialog checked below.
        serial.setText("NEW999999");
        ReadingScreen.confirm(screen);
        assertEquals("Attenzione: Il valore inserito per il campo Nuova matricola non è valido in quanto la matricola non risulta caricata su questo terminale.", ReadingScreen.dialogText());

        // A serial from the downloaded stock passes, and picking the map point completes the save.
        serial.setText("NEW000001");
        ReadingScreen.confirm(screen);
        ReadingScreen.pickPointOnMap(screen);

        // The reading is saved as LET, and the stock row of that serial becomes installato.
        assertEquals("LET", ReadingsDAO.getLetturaById(1004).stato);
        Magazzino meter = new Select().from(Magazzino.class).where("matricola = ?", "NEW000001").executeSingle();
        assertEquals("installato", meter.stato);
    }

    @Test
    public void consumablesUsedAreRecordedAndTakenFromStock() throws Exception {
        ReadingScreen.download();
        ReadingActivity screen = ReadingScreen.open(3);
        page().findViewById(R.id.contentReadingMagazzinoConsumabiliAddButton).performClick();
        ReadingScreen.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.articoloSpinner)).setSelection(0);
        ((EditText) dialog.findViewById(R.id.quantitaEditText)).setText("3");
        // idle lets the dialog pick up the typed quantity before its confirm button is pressed.
        ReadingScreen.idle();
        dialog.findViewById(R.id.confirmButton).performClick();
        ReadingScreen.idle();
        ReadingScreen.confirm(screen);
        ReadingScreen.pickPointOnMap(screen);

        // The consumable activity stores the quantity 3, and the single stock row ends at 97.
        assertEquals("3", activity("magazzino_consumabili").act_value);
        MagazzinoConsumabili stock = new Select().from(MagazzinoConsumabili.class).executeSingle();
        assertEquals(97, stock.quantita_residua);
    }

    /** Reading 1002 open, its photo taken and 5000 entered. */
    private static ReadingActivity openWithValue() throws Exception {
        ReadingScreen.download();
        ReadingActivity screen = ReadingScreen.open(1);
        ReadingScreen.takePhoto(screen);
        ReadingValueTest.enterValue("5000");
        ReadingScreen.idle();
        return screen;
    }

    /**
     * Finds the child fragment named ReadingDiagnosticsFragment under the session's
     * activityHandler; its own child fragments are the voices in order, and voice picks the
     * spinner of one of them.
     */
    private static Spinner diagnosticVoice(int voice) {
        androidx.fragment.app.Fragment diagnostics = null;
        for (androidx.fragment.app.Fragment f : ReadingSessionState.activityHandler.getChildFragmentManager().getFragments())
            if (f.getClass().getSimpleName().equals("ReadingDiagnosticsFragment")) diagnostics = f;
        return diagnostics.getChildFragmentManager().getFragments().get(voice).getView().findViewById(R.id.diagnosticVoiceSpinner);
    }

    @Test
    public void diagnosticsOfTheMeterAreRequiredAndStored() throws Exception {
        ReadingActivity screen = openWithValue();
        ReadingScreen.confirm(screen);
        // Confirming with the two voices unset fails the diagnostics check.
        assertEquals("Attenzione: Compila le voci di diagnostica obbligatorie.", ReadingScreen.dialogText());

        // Position 1 fills a voice; position 0 leaves it empty, as the next test shows.
        for (int voice = 0; voice < 2; voice++)
            diagnosticVoice(voice).setSelection(1);
        ReadingScreen.confirm(screen);

        // Each voice's entry is stored and the chain goes on to the position.
        assertEquals("D01;D02", ReadingsDAO.getLetturaById(1002).portata_nuova);
        assertTrue(ReadingScreen.dialogText().startsWith("Precisione coordinate"));
    }

    @Test
    public void emptyDiagnosticVoiceKeepsItsPlace() throws Exception {
        ReadingActivity screen = openWithValue();

        // The first voice stays empty; only the second is filled.
        diagnosticVoice(1).setSelection(1);
        ReadingScreen.confirm(screen);

        // The empty first voice still keeps its slot, so the value starts with the separator.
        assertEquals(";D02", ReadingsDAO.getLetturaById(1002).portata_nuova);

        // Clearing the only filled voice clears the stored value too.
        diagnosticVoice(1).setSelection(0);
        ReadingScreen.confirm(screen);
        // With no voice filled the stored value is empty, not a lone separator.
        assertEquals("", ReadingsDAO.getLetturaById(1002).portata_nuova);
    }

    @Test
    public void nfcTagCheckRunsThroughTheNfcApp() throws Exception {
        ReadingScreen.download();
        // Registers a launcher activity for the NFC app's package so the screen can resolve and
        // start it.
        ComponentName nfcApp = new ComponentName("com.idnova.cryptonfc", "com.idnova.cryptonfc.Main");
        shadowOf(ReadingScreen.app.getPackageManager()).addActivityIfNotPresent(nfcApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ReadingScreen.app.getPackageManager()).addIntentFilterForActivity(nfcApp, launcher);
        ReadingActivity screen = ReadingScreen.open(5);
        // The notice button is pressed before the NFC button is used.
        page().findViewById(R.id.contentReadNoticeButton).performClick();

        // Backing out of the NFC app returns no data.
        page().findViewById(R.id.nfc_button).performClick();
        // A cancelled result with no data must leave the screen able to try again.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        page().findViewById(R.id.nfc_button).performClick();
        Intent nfc = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The request asks the NFC app to read the tag.
        assertEquals("ACTION_TYPE_READ", nfc.getStringExtra("ACTION_TYPE"));
        // The result code is 0; the outcome comes in the STATUS and DATA_READ extras, with the tag
        // number under detachment_number.
        shadowOf(screen).receiveResult(nfc, 0, new Intent().putExtra("STATUS", "OK").putExtra("DATA_READ", "{\"detachment_number\":\"T-77\"}"));
        ReadingScreen.idle();
        ReadingScreen.confirm(screen);

        // No supply point of this reading carries the tag: the check fails and the reading cannot be confirmed.
        assertEquals(-1, ReadingSessionState.getCurrentReading().tag_check);
        assertEquals("Attenzione!: Il controllo del tag non è stato superato.", ReadingScreen.dialogText());

        // The tag of the delivery point linked to this reading's customer passes, and the chain goes on.
        page().findViewById(R.id.nfc_button).performClick();
        nfc = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(nfc, 0, new Intent().putExtra("STATUS", "OK").putExtra("DATA_READ", "{\"detachment_number\":\"PE-0006\"}"));
        ReadingScreen.idle();
        ReadingScreen.confirm(screen);
        // tag_check 1 marks a passed check, and the chain then reaches the position accuracy
        // dialog.
        assertEquals(1, ReadingSessionState.getCurrentReading().tag_check);
        assertTrue(ReadingScreen.dialogText().startsWith("Precisione coordinate"));
    }
}
