package it.fenletec.gea5.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.RadioDato;

@RunWith(RobolectricTestRunner.class)
public class ReadingsDAOTest {

    @Before
    public void setUp() {
        Context context = ApplicationProvider.getApplicationContext();
        ActiveAndroid.initialize(context);
        AppState.mainActivity = context;
        AppState.Filters.clearAll();
        AppState.OldFilters.clearAll();
    }

    private static Lettura reading(int id, String fornitura, String stato, int sequenza) {
        Lettura l = new Lettura();
        l.lettura_id = id;
        l.fornitura = fornitura;
        l.stato = stato;
        l.sequenza = sequenza;
        l.matricola = "M" + id;
        return l;
    }

    private static LetturaRilevazione value(int letturaId, int rilevazioneId, String tipo, String valore) {
        LetturaRilevazione r = new LetturaRilevazione();
        r.let_lettura_id = letturaId;
        r.rilevazione_id = rilevazioneId;
        r.tipo_rilevazione = tipo;
        r.lettura = valore;
        return r;
    }

    @Test
    public void readingIsSavedWithItsValuesAndReadBackByIdAndRadioSerial() {
        Lettura l = reading(7, "A", "CAR", 1);
        l.matricola_radio = "RAD-7";
        l.Rilevazioni.add(value(7, 1, "Cr", "1234"));
        l.Rilevazioni.add(value(7, 2, "Ct", "56"));
        ReadingsDAO.saveLettura(l);

        Lettura byId = ReadingsDAO.getLetturaById(7);
        assertEquals("M7", byId.matricola);
        assertEquals(2, byId.Rilevazioni.size());

        Lettura byRadio = ReadingsDAO.getLetturaByMatricolaRadio("RAD-7");
        assertEquals(7, byRadio.lettura_id);
        assertEquals("1234", byRadio.Rilevazioni.get(0).lettura);
        assertNull(ReadingsDAO.getLetturaByMatricolaRadio("RAD-8"));
    }

    @Test
    public void browseListFollowsTheFiltersAndTheSortType() {
        ReadingsDAO.saveLettura(reading(1, "G", "CAR", 2));
        ReadingsDAO.saveLettura(reading(2, "E", "CAR", 1));
        ReadingsDAO.saveLettura(reading(3, "G", "LET", 3));

        AppState.Filters.fornituraIds = Arrays.asList("G");
        assertEquals(Arrays.asList(1, 3), ids(ReadingsDAO.getListaLetture()));

        AppState.Filters.mostraNonTrattati = true;
        assertEquals(Arrays.asList(1), ids(ReadingsDAO.getListaLetture()));
    }

    @Test
    public void radioDataAreFoundBySerialAndKey() {
        RadioDato d = new RadioDato();
        d.matricola_radio = "RAD-1";
        d.chiave = "ERROR_FLAGS";
        d.valore = "4";
        d.uuid = "u1";
        d.fabbricante = "F";
        d.dataora_rilevazione = "01-01-2026 10:00:00";
        d.save();

        assertEquals("4", ReadingsDAO.getRadioDatoWithMatricolaAndChiave("RAD-1", "ERROR_FLAGS").valore);
        assertNull(ReadingsDAO.getRadioDatoWithMatricolaAndChiave("RAD-1", "STATUS"));
        assertNull(ReadingsDAO.getRadioDatoWithMatricolaAndChiave("RAD-2", "ERROR_FLAGS"));
    }

    private static List<Integer> ids(List<Lettura> list) {
        Integer[] ids = new Integer[list.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = list.get(i).lettura_id;
        return Arrays.asList(ids);
    }
}
