/*
 * Checks the static rules of ReadingHelper on readings tied to contract 7: when a reading counts
 * as done, which photos are required, how check entries are reported, which flag a value gets
 * against the previous reading and the stored limits, and how limits are computed. Each test gets
 * its reading through reading(), which first saves the contract with the consumption mode under
 * test, so the stored contract matches that mode. Tests that need more contract fields set them on
 * the shared appalto and save it again before calling the helper.
 */
package app.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import app.core.AppState;
import app.core.AppUtils;
import app.core.BluetoothSession;

import com.activeandroid.ActiveAndroid;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.model.ReportResponse;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingHelperTest {
    private final Context app = ApplicationProvider.getApplicationContext();
    /**
     * Contract 7, saved in setup; tests change its fields and save it again so later helper calls
     * see the change.
     */
    private Appalto appalto;

    @Before
    public void contract() {
        // ActiveAndroid must be initialized before any entity is saved, both here and inside each
        // test.
        ActiveAndroid.initialize(app);
        appalto = new Appalto();
        appalto.appalto_id = 7;
        appalto.fornitura = appalto.periodicita = appalto.pattern_in = appalto.pattern_out = "";
        CommonsDAO.createOrUpdate(appalto);
    }

    /**
     * Saves the consumption mode on the shared contract and returns an unsaved reading linked to
     * it; 0, 2 and 13 are the modes these tests use.
     */
    private Lettura reading(int calcoloConsumo) {
        appalto.calcolo_consumo_terminale = calcoloConsumo;
        CommonsDAO.createOrUpdate(appalto);
        Lettura lettura = new Lettura();
        lettura.appalto_id = 7;
        return lettura;
    }

    /**
     * Builds an unsaved measurement from its type, the entered value, the previous value and the
     * stored minimum and maximum, all as strings.
     */
    private static LetturaRilevazione rilevazione(String tipo, String value, String previous, String min, String max) {
        LetturaRilevazione r = new LetturaRilevazione();
        r.tipo_rilevazione = tipo;
        r.lettura = value;
        r.lettura_precedente_ente = previous;
        r.limite_minimo = min;
        r.limite_massimo = max;
        return r;
    }

    @Test
    public void readingCountsAsDoneOnlyWithAFlagAndNotMarkedUnread() {
        Lettura lettura = reading(0);
        // With no flag_lettura the reading is not done; flag L with lettura_eseguita S is done, N
        // undoes it, and telelettura 1 makes it done again despite N.
        assertFalse(ReadingHelper.isReadingCompleted(lettura));
        lettura.flag_lettura = "L";
        lettura.lettura_eseguita = "S";
        assertTrue(ReadingHelper.isReadingCompleted(lettura));
        lettura.lettura_eseguita = "N";
        assertFalse(ReadingHelper.isReadingCompleted(lettura));
        lettura.telelettura = 1;
        assertTrue(ReadingHelper.isReadingCompleted(lettura));
    }

    @Test
    public void firstPassRuleAsksForASecondPhoto() {
        Lettura lettura = reading(0);
        lettura.flag_foto_1 = 1;
        // Without a first-pass rule on the contract, photo 1 alone satisfies the check.
        assertTrue(ReadingHelper.hasRequiredPhotos(app, lettura, appalto));
        appalto.obbligo_primo_passaggio = "1*1*0*0";
        lettura.data_primo_passaggio = "01/02/2026";
        // Once the rule string is set and the reading has a first-pass date, photo 1 alone no
        // longer suffices; photo 2 is needed as well, and having neither photo fails.
        assertFalse(ReadingHelper.hasRequiredPhotos(app, lettura, appalto));
        lettura.flag_foto_2 = 1;
        assertTrue(ReadingHelper.hasRequiredPhotos(app, lettura, appalto));
        lettura.flag_foto_1 = lettura.flag_foto_2 = 0;
        assertFalse(ReadingHelper.hasRequiredPhotos(app, lettura, appalto));
    }

    @Test
    public void checkEntriesMustAgreeWithTheMeasurements() {
        Lettura lettura = reading(0);
        lettura.Rilevazioni.add(rilevazione("Ct", "", null, null, null));
        lettura.Rilevazioni.add(rilevazione("L", "1234", null, null, null));
        // Saved so collectCheckRilevazioni finds them; the later change at index 0 is made in
        // memory only, with no second save.
        for (LetturaRilevazione r : lettura.Rilevazioni) r.save();
        List<ReportResponse> checks = ReadingHelper.collectCheckRilevazioni(lettura);
        // The Ct entry is empty while the L measurement has a value, so its report must alert and
        // asks to be filled.
        assertEquals("Ct", checks.get(0).mReportType);
        assertTrue(checks.get(0).mReportHasToAlert);
        assertTrue(checks.get(0).mReportHasToBePopulated);

        lettura.Rilevazioni.get(0).lettura = "1";
        assertFalse(ReadingHelper.collectCheckRilevazioni(lettura).get(0).mReportHasToAlert);
    }

    @Test
    public void storedLimitsFlagTheValue() {
        Lettura lettura = reading(0);
        LetturaRilevazione r = rilevazione("L", null, "1000", "1010", "1100");
        assertEquals("N", ReadingHelper.computeFlag(1000, lettura, r));
        assertEquals("I", ReadingHelper.computeFlag(990, lettura, r));
        assertEquals("B", ReadingHelper.computeFlag(1005, lettura, r));
        assertEquals("A", ReadingHelper.computeFlag(1200, lettura, r));
        assertEquals("L", ReadingHelper.computeFlag(1050, lettura, r));
        r.limite_minimo = r.limite_massimo = "0";
        // When both stored limits are 0 the value gets an empty flag.
        assertEquals("", ReadingHelper.computeFlag(1050, lettura, r));
    }

    @Test
    public void closedReadingWithoutLimitsCountsAsDone() {
        Lettura lettura = reading(0);
        lettura.Rilevazioni.add(rilevazione("L", "1050", "1000", "0", "0"));
        // A gpsHelper with no device is placed in AppState before closeReading runs.
        AppState.gpsHelper = new BluetoothSession(app, null);
        ReadingHelper.closeReading(lettura);
        // Limits of 0 leave the flag empty, yet the closed reading still counts as done.
        assertEquals("", lettura.Rilevazioni.get(0).flag);
        assertTrue(ReadingHelper.isReadingCompleted(lettura));
    }

    @Test
    public void limitModeNeedsARiseOverFiftyAboveTheMaximum() {
        Lettura lettura = reading(13);
        lettura.data_lettura_precedente_ente = "01/01/2026";
        LetturaRilevazione r = rilevazione("L", null, "1000", "1010", "1040");
        assertEquals("A", ReadingHelper.computeFlag(1060, lettura, r));
        assertEquals("L", ReadingHelper.computeFlag(1045, lettura, r));
        assertEquals("B", ReadingHelper.computeFlag(1005, lettura, r));
        assertEquals("I", ReadingHelper.computeFlag(990, lettura, r));
        r.limite_massimo = "99999999";
        // With a very large maximum, 990 below the previous value gets L instead of I.
        assertEquals("L", ReadingHelper.computeFlag(990, lettura, r));
    }

    @Test
    public void limitModeSavesAReadingWithBlankStoredLimits() {
        Lettura lettura = reading(13);
        lettura.data_lettura_precedente_ente = "01/01/2026";
        lettura.Rilevazioni.add(rilevazione("L", "1100", "1000", "", ""));
        // Blank stored limits do not stop the save: the reading gets flag L and the blank maximum
        // is kept rather than filled in.
        ReadingHelper.saveReading(lettura);
        assertEquals("L", lettura.flag_lettura);
        assertEquals("", lettura.Rilevazioni.get(0).limite_massimo);
    }

    @Test
    public void previousReadingModeKeepsItsPercentageBand() {
        Lettura lettura = reading(2);
        appalto.consumo_minimo = 1;
        appalto.perc_min = 10;
        appalto.perc_max = 300;
        CommonsDAO.createOrUpdate(appalto);
        lettura.data_lettura_precedente_ente = "01/01/2026";
        // The expected consumption is the day count since the previous reading date, as
        // consumo_minimo is 1.
        int consumo = AppUtils.daysSinceString("01/01/2026");
        int[] limits = ReadingHelper.computeLimits(lettura, rilevazione("L", null, "1000", null, null));
        // The lower limit is previous plus consumption less perc_min 10 percent with integer
        // division; the upper limit is previous plus consumption times 4, under perc_max 300. For
        // 100 days that gives 1090 and 1400.
        assertEquals(1000 + consumo - consumo / 10, limits[0]);
        assertEquals(1000 + consumo * 4, limits[1]);
    }
}
