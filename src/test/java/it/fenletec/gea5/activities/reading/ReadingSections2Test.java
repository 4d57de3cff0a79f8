package it.fenletec.gea5.activities.reading;

import static it.fenletec.gea5.activities.reading.ReadingScreen.page;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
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

    private static ActivityEntity activity(String name) {
        return new Select().from(ActivityEntity.class).where("reading_id = ?", 1001).and("act_name = ?", name).executeSingle();
    }

    @Test
    public void activityOnTheMeterIsRecorded() throws Exception {
        ReadingScreen.download("<Attivita><Label>Note operatore</Label><FieldName>note_operatore</FieldName><OrderNumber>1</OrderNumber><ActType>T</ActType><TextType>single_text</TextType><IsRequired>false</IsRequired></Attivita>");
        ReadingActivity screen = ReadingScreen.open(0);
        ((EditText) page().findViewById(R.id.contentReadingActEditText)).setText("Sigillo rotto");
        ReadingScreen.confirm(screen);

        assertEquals("Sigillo rotto", activity("note_operatore").act_value);
    }

    @Test
    public void installedMeterSerialIsCheckedAndMarkedInstalled() throws Exception {
        ReadingScreen.download("<Magazzino><Label>Nuova matricola</Label><FieldName>matricola_nuova</FieldName><Articolo>contatore</Articolo><IsRequired>true</IsRequired></Magazzino>");
        ReadingActivity screen = ReadingScreen.open(0);
        EditText serial = page().findViewById(R.id.contentReadingMagazzinoEditText);
        serial.setText("NEW999999");
        ReadingScreen.confirm(screen);
        assertEquals("Attenzione: Il valore inserito per il campo Nuova matricola non è valido in quanto la matricola non risulta caricata su questo terminale.", ReadingScreen.dialogText());

        serial.setText("NEW000001");
        ReadingScreen.confirm(screen);
        ReadingScreen.pickPointOnMap(screen);

        assertEquals("LET", ReadingsDAO.getLetturaById(1001).stato);
        Magazzino meter = new Select().from(Magazzino.class).where("matricola = ?", "NEW000001").executeSingle();
        assertEquals("installato", meter.stato);
    }

    @Test
    public void consumablesUsedAreRecordedAndTakenFromStock() throws Exception {
        ReadingScreen.download("<MagazzinoConsumabili><Label>Consumabili</Label><FieldName>consumabili</FieldName></MagazzinoConsumabili>");
        ReadingActivity screen = ReadingScreen.open(0);
        page().findViewById(R.id.contentReadingMagazzinoConsumabiliAddButton).performClick();
        ReadingScreen.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.articoloSpinner)).setSelection(0);
        ((EditText) dialog.findViewById(R.id.quantitaEditText)).setText("3");
        ReadingScreen.idle();
        dialog.findViewById(R.id.confirmButton).performClick();
        ReadingScreen.idle();
        ReadingScreen.confirm(screen);
        ReadingScreen.pickPointOnMap(screen);

        assertEquals("3", activity("magazzino_consumabili").act_value);
        MagazzinoConsumabili stock = new Select().from(MagazzinoConsumabili.class).executeSingle();
        assertEquals(97, stock.quantita_residua);
    }

    @Test
    public void diagnosticsOfTheMeterAreRequiredAndStored() throws Exception {
        ReadingScreen.download(ReadingValueTest.CONFIG);
        ReadingActivity screen = ReadingScreen.open(1);
        ReadingValueTest.enterValue("5000");
        ReadingScreen.idle();
        ReadingScreen.confirm(screen);
        assertEquals("Attenzione: Compila le voci di diagnostica obbligatorie.", ReadingScreen.dialogText());

        androidx.fragment.app.Fragment diagnostics = null;
        for (androidx.fragment.app.Fragment f : ReadingSessionState.activityHandler.getChildFragmentManager().getFragments())
            if (f.getClass().getSimpleName().equals("ReadingDiagnosticsFragment")) diagnostics = f;
        Spinner voice2 = diagnostics.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.diagnosticVoiceSpinner);
        voice2.setSelection(1);
        ReadingScreen.confirm(screen);

        // The voice is stored; the meter model WM-A then asks for its photo.
        assertEquals("D01", ReadingsDAO.getLetturaById(1002).portata_nuova);
        assertEquals("Attenzione: Manca la foto obbligatoria.", ReadingScreen.dialogText());
    }

    @Test
    public void nfcTagCheckRunsThroughTheNfcApp() throws Exception {
        ReadingScreen.download("<TagCheck><IsRequired>true</IsRequired></TagCheck>");
        ComponentName nfcApp = new ComponentName("com.idnova.cryptonfc", "com.idnova.cryptonfc.Main");
        shadowOf(ReadingScreen.app.getPackageManager()).addActivityIfNotPresent(nfcApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(ReadingScreen.app.getPackageManager()).addIntentFilterForActivity(nfcApp, launcher);
        ReadingActivity screen = ReadingScreen.open(0);

        page().findViewById(R.id.nfc_button).performClick();
        Intent nfc = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("ACTION_TYPE_READ", nfc.getStringExtra("ACTION_TYPE"));
        shadowOf(screen).receiveResult(nfc, 0, new Intent().putExtra("STATUS", "OK").putExtra("DATA_READ", "{\"detachment_number\":\"T-77\"}"));
        ReadingScreen.idle();
        ReadingScreen.confirm(screen);

        // No supply point of this reading carries the tag: the check fails and the reading cannot be confirmed.
        assertEquals(-1, ReadingSessionState.getCurrentReading().tag_check);
        assertEquals("Attenzione!: Il controllo del tag non è stato superato.", ReadingScreen.dialogText());
    }
}
