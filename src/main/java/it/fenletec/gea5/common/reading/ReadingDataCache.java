/*
 * Serves lookup lists for the reading screens from the DAO layer. Locations and catalogs are
 * memoized per entity and filter value, and reading types are loaded once per cache lifetime.
 * Reporting lists are fetched from ReadingsDAO on every call. clearCache() drops all memoized
 * data, including the SQL utility cache, so the next request reloads from the database.
 */
package it.fenletec.gea5.common.reading;

import android.util.Log;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.SQLUtils;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;

import java.util.HashMap;
import java.util.List;

public class ReadingDataCache {

    private static HashMap<String, List<Segnalazione>> cachedSegnalazioni = new HashMap<>();
    private static HashMap<String, List<Locazione>> cachedLocazioni = new HashMap<>();
    private static HashMap<String, List<Catalogo>> cachedCataloghi = new HashMap<>();
    private static List<TipoRilevazione> tipiRilevazione;

    /**
     * New maps replace the old ones instead of clearing them, so lists already returned to callers
     * stay as they were.
     */
    public static void clearCache() {
        cachedSegnalazioni = new HashMap<>();
        cachedLocazioni = new HashMap<>();
        cachedCataloghi = new HashMap<>();
        tipiRilevazione = null;
        SQLUtils.clearCache();
    }

    public static List<Segnalazione> getSegnalazioniForSpinner(int ente_id, int appalto_id, String fornitura, int sede_id, int lavorazione_id, int indice_file, int modalita_preavviso, int stato_contatore, int correttore) {

        List<Segnalazione> result;

        result = ReadingsDAO.getSegnalazioniForSpinner(ente_id, appalto_id, fornitura, sede_id, lavorazione_id, indice_file, modalita_preavviso, stato_contatore, correttore);

        return result;
    }

    public static List<Segnalazione> hasSegnalazioneLetturaFacoltativa(int ente_id, int appalto_id, String fornitura, int sede_id, int lavorazione_id, int indice_file, int modalita_preavviso, int stato_contatore, int correttore) {

        List<Segnalazione> result = ReadingsDAO.hasSegnalazioneLetturaFacoltativa(ente_id, appalto_id, fornitura, sede_id, lavorazione_id, indice_file, modalita_preavviso, stato_contatore, correttore);

        return result;
    }

    public static List<Segnalazione> hasNoSegnalazioneLetturaFacoltativa(int ente_id, int appalto_id, String fornitura, int sede_id, int lavorazione_id, int indice_file, int modalita_preavviso, int stato_contatore, int correttore) {

        List<Segnalazione> result = ReadingsDAO.hasNoSegnalazioneLetturaFacoltativa(ente_id, appalto_id, fornitura, sede_id, lavorazione_id, indice_file, modalita_preavviso, stato_contatore, correttore);

        return result;
    }

    public static List<Segnalazione> getSegnalazioneFacoltativa() {

        List<Segnalazione> result = ReadingsDAO.getSegnalazioneFacoltativa();

        return result;
    }

    public static List<SottoSegnalazione> getSegnalazioniAnlForSpinner(int ente_id, int appalto_id, String fornitura, String periodicita) {

        List<SottoSegnalazione> result = ReadingsDAO.getSegnalazioniAnlForSpinner(ente_id, appalto_id, fornitura, periodicita);

        return result;
    }

    public static List<Locazione> getLocazioniForSpinner(int ente_id, String accessibilita) {

        List<Locazione> result;
        // Example: entity 5 with "NO_DATA" gives the key "5_NO_DATA". A null filter gives "5_null"
        // and is passed to the DAO unchanged.
        String key = String.valueOf(ente_id + "_" + accessibilita);

        // A hit returns the same list instance every time, so a caller that modifies it changes
        // what later callers see.
        if (cachedLocazioni.containsKey(key)) {
            return cachedLocazioni.get(key);
        }

        // "NO_DATA" in any letter case selects the overload without an accessibility filter. The
        // key keeps the case as given, so "no_data" and "NO_DATA" are cached separately.
        result = "NO_DATA".equalsIgnoreCase(accessibilita) ? ReadingsDAO.getLocazioniForSpinner(ente_id) : ReadingsDAO.getLocazioniForSpinner(ente_id, accessibilita);

        Log.d("LOCAZIONI", "enteacc=" + key + " totale =" + result.size());

        cachedLocazioni.put(key, result);

        return result;
    }

    public static List<Catalogo> getCataloghiForSpinner(int ente_id, String tipo_catalogo) {

        List<Catalogo> result;

        // Keyed like locations: entity id, underscore, catalog type.
        String key = String.valueOf(ente_id + "_" + tipo_catalogo);

        if (cachedCataloghi.containsKey(key)) {
            return cachedCataloghi.get(key);
        }

        result = ReadingsDAO.getCataloghiForSpinner(ente_id, tipo_catalogo);
        cachedCataloghi.put(key, result);

        return result;
    }

    /**
     * Loads all reading types on first use and returns the first whose code equals the argument,
     * or null if none matches. An empty loaded list is also kept and is not reloaded until
     * clearCache().
     */
    public static TipoRilevazione getTipoRilevazioneById(String tipoRilevazione) {

        if (tipiRilevazione == null)
            tipiRilevazione = CommonsDAO.getTipiRilevazione();

        for (TipoRilevazione tr : tipiRilevazione) {
            if (tr.tipo_rilevazione.equals(tipoRilevazione))
                return tr;
        }

        return null;
    }

}
