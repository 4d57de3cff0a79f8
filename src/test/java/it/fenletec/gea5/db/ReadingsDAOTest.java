/*
 * Robolectric tests of ReadingsDAO queries against an ActiveAndroid database. Readings are saved
 * with saveLettura and read back through getListaLetture and the map counters. AppState.Filters
 * and AppState.OldFilters are cleared before each test so one test's filters cannot change
 * another's results. The map test pairs each reading's matricola_radio with a RadioDato row keyed
 * ERROR_FLAGS.
 */
package it.fenletec.gea5.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.activeandroid.ActiveAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.core.AppState;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.RadioDato;

@RunWith(RobolectricTestRunner.class)
public class ReadingsDAOTest {

    @Before
    public void setUp() {
        Context context = ApplicationProvider.getApplicationContext();
        ActiveAndroid.initialize(context);
        AppState.mainActivity = context;
        // Both filter sets are cleared in setUp because the tests assign filter fields and never
        // reset them.
        AppState.Filters.clearAll();
        AppState.OldFilters.clearAll();
    }

    private static Lettura reading(int id, String fornitura, String stato, int sequenza) {
        Lettura l = new Lettura();
        l.lettura_id = id;
        l.fornitura = fornitura;
        l.stato = stato;
        l.sequenza = sequenza;
        // The meter number is derived from the id, so each reading gets a distinct one.
        l.matricola = "M" + id;
        return l;
    }

    @Test
    public void browseListFollowsTheSupplyAndNotDoneFilters() {
        ReadingsDAO.saveLettura(reading(1, "G", "CAR", 2));
        ReadingsDAO.saveLettura(reading(2, "E", "CAR", 1));
        ReadingsDAO.saveLettura(reading(3, "G", "LET", 3));

        AppState.Filters.fornituraIds = Arrays.asList("G");
        // The supply filter "G" keeps readings 1 and 3 and drops reading 2, whose supply is "E".
        assertEquals(Arrays.asList(1, 3), ids(ReadingsDAO.getListaLetture()));

        AppState.Filters.mostraNonTrattati = true;
        // The not-done filter drops reading 3, whose state is "LET", leaving only reading 1 in
        // "CAR".
        assertEquals(Arrays.asList(1), ids(ReadingsDAO.getListaLetture()));
    }

    @Test
    public void mapAlarmCountTakesTheDoneReadingsWithRadioErrorFlags() {
        // Ids 1 to 3 are all done ("LET"), with coordinates and radio serials R1, R2 and R3.
        for (int id = 1; id <= 3; id++) {
            Lettura l = reading(id, "G", "LET", id);
            l.latitudine = "45.07";
            l.longitudine = "7.68";
            l.matricola_radio = "R" + id;
            ReadingsDAO.saveLettura(l);
            RadioDato flags = new RadioDato();
            flags.uuid = flags.matricola_radio = "R" + id;
            flags.fabbricante = flags.dataora_rilevazione = "";
            flags.chiave = "ERROR_FLAGS";
            // Only reading 1 gets a non-zero error flag ("4"), so exactly one of the three done
            // readings counts as an alarm.
            flags.valore = id == 1 ? "4" : "0";
            flags.save();
        }
        assertEquals(3, ReadingsDAO.getCountMapReadingsDone());
        assertEquals(1, ReadingsDAO.getCountMapReadingsWithAlarm());
    }

    /**
     * Keeps the DAO's order, so the list assertions also check the order.
     */
    private static List<Integer> ids(List<Lettura> list) {
        Integer[] ids = new Integer[list.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = list.get(i).lettura_id;
        return Arrays.asList(ids);
    }
}
