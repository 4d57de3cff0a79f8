package it.fenletec.gea5.activities.reading;

import static it.fenletec.gea5.activities.reading.ReadingScreen.confirm;
import static it.fenletec.gea5.activities.reading.ReadingScreen.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingSectionsTest {

    /**
     * Selects the last item whose text starts with the prefix; with no match the selection stays
     * as it was. Idling then lets the selection listeners run.
     */
    private static void select(Spinner spinner, String startsWith) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (String.valueOf(spinner.getItemAtPosition(i)).startsWith(startsWith)) spinner.setSelection(i);
        ReadingScreen.idle();
    }

    @Test
    public void anomalyIsReportedAndItsNoteAsked() throws Exception {
        ReadingScreen.download();
        ReadingActivity screen = ReadingScreen.open(0);
        select(page().findViewById(R.id.contentReadSegnalazione), "A01");
        confirm(screen);

        // The anomaly code is stored even though the chain then stops to ask for the note.
        assertEquals("A01", ReadingsDAO.getLetturaById(1001).segn1);
        assertEquals("Attenzione: Il campo Nota è obbligatorio.", ReadingScreen.dialogText());
    }

    @Test
    public void surveyFieldsAreStored() throws Exception {
        ReadingScreen.download();
        ReadingActivity screen = ReadingScreen.open(0);
        ((EditText) ReadingScreen.section(4).findViewById(R.id.contentReadCensimentoTextMultiline)).setText("Cantina");
        ((EditText) ReadingScreen.section(5).findViewById(R.id.contentReadCensimentoTextInteger)).setText("6");
        select(ReadingScreen.section(6).findViewById(R.id.contentReadCensimentoCombo), "Marca A");
        confirm(screen);

        Lettura surveyed = ReadingsDAO.getLetturaById(1001);
        assertEquals("Cantina", surveyed.ubicazione_nuova);
        assertEquals("6", surveyed.cifre_nuove);
        // The brand is stored as a number, not as the item's text.
        assertEquals(1, surveyed.marca_nuova);
    }

    @Test
    public void noticeLeftIsStored() throws Exception {
        ReadingScreen.download();
        ReadingActivity screen = ReadingScreen.open(5);
        confirm(screen);
        assertEquals("Attenzione: Lascia l'avviso prima di continuare.", ReadingScreen.dialogText());

        page().findViewById(R.id.contentReadNoticeButton).performClick();
        // The notice is stamped with its time as two-digit day and month, four-digit year, a dash,
        // then hours:minutes.
        assertTrue(ReadingsDAO.getLetturaById(1006).esito_contatto.matches("\\d\\d/\\d\\d/\\d{4}-\\d\\d:\\d\\d"));
    }
}
