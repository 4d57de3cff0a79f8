/*
 * Robolectric tests that drive the reading screen through the ReadingScreen helper. Every test
 * first calls ReadingScreen.download(). Most then open a reading by its list position, change one
 * section's widgets and confirm. Each checks what ReadingsDAO stored for that reading, or which
 * warning dialog text appears. One test calls ConfigurationResolver directly with a list holding
 * only a null reading.
 */
package it.fenletec.gea5.activities.reading;

import static it.fenletec.gea5.activities.reading.ReadingScreen.confirm;
import static it.fenletec.gea5.activities.reading.ReadingScreen.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import app.reading.ConfigurationResolver;
import app.reading.ReadingSessionState;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingSectionsTest {

    /**
     * Picks the spinner item whose label starts with the given prefix. The loop does not stop at a
     * match, so if several labels match, the last one stays selected. If none match, the selection
     * is left unchanged. ReadingScreen.idle() runs once afterwards either way.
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
        // The anomaly is chosen by its code prefix "A01", so the rest of the label may vary.
        select(page().findViewById(R.id.contentReadSegnalazione), "A01");
        confirm(screen);

        // The anomaly code is saved on reading 1001 even though confirming then stops on the
        // missing-note warning.
        assertEquals("A01", ReadingsDAO.getLetturaById(1001).segn1);
        assertEquals("Attenzione: Il campo Nota è obbligatorio.", ReadingScreen.dialogText());
    }

    @Test
    public void surveyFieldsAreStored() throws Exception {
        ReadingScreen.download();
        ReadingActivity screen = ReadingScreen.open(0);
        ((EditText) ReadingScreen.section(4).findViewById(R.id.contentReadCensimentoTextMultiline)).setText("Cantina");
        ((EditText) ReadingScreen.section(5).findViewById(R.id.contentReadCensimentoTextInteger)).setText("6");
        // Sections 4, 5 and 6 hold the multiline, integer and combo survey widgets, in that order.
        select(ReadingScreen.section(6).findViewById(R.id.contentReadCensimentoCombo), "Marca A");
        confirm(screen);

        Lettura surveyed = ReadingsDAO.getLetturaById(1001);
        assertEquals("Cantina", surveyed.ubicazione_nuova);
        assertEquals("6", surveyed.cifre_nuove);
        // The brand is stored as a number: picking "Marca A" saves 1, not the label.
        assertEquals(1, surveyed.marca_nuova);
    }

    @Test
    public void noticeLeftIsStored() throws Exception {
        ReadingScreen.download();
        ReadingActivity screen = ReadingScreen.open(5);
        // Confirming reading 1006 before the notice is left stops on a warning.
        confirm(screen);
        assertEquals("Attenzione: Lascia l'avviso prima di continuare.", ReadingScreen.dialogText());

        page().findViewById(R.id.contentReadNoticeButton).performClick();
        // Pressing the notice button saves a timestamp into esito_contatto, shaped like
        // 05/03/2024-14:30 (two-digit day and month, four-digit year, hour:minute).
        assertTrue(ReadingsDAO.getLetturaById(1006).esito_contatto.matches("\\d\\d/\\d\\d/\\d{4}-\\d\\d:\\d\\d"));
    }

    @Test
    public void surveyFieldsFollowEachReadingsOwnCensusData() throws Exception {
        ReadingScreen.download();
        // Reading 1002 is opened before 1001 is edited, so 1001's census string is the only thing
        // that differs between the two.
        ReadingScreen.open(1); // reading 1002 has no census data and the same configuration as 1001
        Lettura censused = ReadingsDAO.getLetturaById(1001);
        // The census string is 100 characters: 20 then 80 more zeros. Only position 5 (zero-based)
        // is '1'.
        censused.censimenti = "00000100000000000000" + "0".repeat(80); // the meter's year is asked
        censused.save();
        ReadingScreen.open(0);

        // The year follows the configuration's sections (0-7), ahead of the reading's details.
        assertEquals(10, ReadingSessionState.activityHandler.getChildFragmentManager().getFragments().size());
        // With the census flag set, section 8 is an integer field whose hint is "anno".
        assertEquals("anno", String.valueOf(((EditText) ReadingScreen.section(8).findViewById(R.id.contentReadCensimentoTextInteger)).getHint()));
    }

    @Test
    public void noReadingAtTheIndexResolvesNoConfiguration() throws Exception {
        ReadingScreen.download();
        // Index 0 of a list whose only entry is null resolves to null rather than a configuration.
        assertNull(ConfigurationResolver.resolveConfiguration(Arrays.asList((Lettura) null), 0));
    }

    @Test
    public void meterGoingBackwardsAsksBeforeThePhoto() throws Exception {
        ReadingScreen.download();
        ReadingScreen.open(0);
        // Entering 8000 below the previous 8007 is what makes the camera button ask before
        // replacing the photo.
        ReadingValueTest.enterValue("8000"); // the previous reading is 8007
        page().findViewById(R.id.contentReadPhotoBtnCamera).performClick();
        ReadingScreen.idle();

        assertEquals("Attenzione: Scattare una nuova foto al posto di quella presente?", ReadingScreen.dialogText());
    }
}
