/*
 * Supplies option lists for selection-only form fields from the DAOs, keeping catalogues and
 * locations in static maps keyed by entity and model code, so each pair hits the database once per
 * process. Signal, sub-signal and optional-reading signal lists are queried on every call, and
 * detection types are loaded once and searched in memory. No method clears the caches, so database
 * changes after the first lookup of a key are not seen for that key.
 */
package app.reading;

import android.util.Log;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * accesses data used for predefined selection-only form fields (spinners)
 */
public class SpinnerDataSource {
    private static List<TipoRilevazione> tipiRilevazione;

    private static HashMap<String, List<Segnalazione>> segnalazioniCache = new HashMap<String, List<Segnalazione>>();
    private static HashMap<String, List<Locazione>> locazioniCache = new HashMap<String, List<Locazione>>();
    private static HashMap<String, List<Catalogo>> cataloghiCache = new HashMap<String, List<Catalogo>>();

    public static List<Catalogo> getCataloghi(int ente_id, String code_modelloxml) {

        // The key joins id and code, so 12 and "M1" give "12_M1"; a null code gives "12_null".
        String enteacc = String.valueOf(ente_id + "_" + code_modelloxml);
        List<Catalogo> catalogo;
        // The fetched list is stored even when empty, so a pair with no rows is not queried again.
        if (cataloghiCache.containsKey(enteacc)) {
            catalogo = cataloghiCache.get(enteacc);
        } else {
            catalogo = ReadingsDAO.getCataloghiForSpinner(ente_id, code_modelloxml);
            cataloghiCache.put(enteacc, catalogo);
        }
        return catalogo;
    }

    public static List<Locazione> getLocazioni(int ente_id, String code_modelloxml) {

        String enteacc = String.valueOf(ente_id + "_" + code_modelloxml);
        List<Locazione> lista;
        if (locazioniCache.containsKey(enteacc)) {
            lista = locazioniCache.get(enteacc);
        } else {
            // The "NO_DATA" code, matched ignoring case, selects the query by entity alone, though
            // the cache key still includes that code.
            if ("NO_DATA".equalsIgnoreCase(code_modelloxml)) {
                lista = ReadingsDAO.getLocazioniForSpinner(ente_id);
            } else {
                lista = ReadingsDAO.getLocazioniForSpinner(ente_id, code_modelloxml);
            }
            Log.d("LOCAZIONI", "enteacc=" + enteacc + " totale =" + lista.size());
            locazioniCache.put(enteacc, lista);
        }
        return lista;
    }

    /**
     * Not cached: each call runs the query again.
     */
    public static List<SottoSegnalazione> getSegnalazioniAnl(int entecod, int appaltoId, String fornitura, String periodicita) {

        List<SottoSegnalazione> segnalazioni;
        segnalazioni = ReadingsDAO.getSegnalazioniAnlForSpinner(entecod, appaltoId, fornitura, periodicita);
        return segnalazioni;
    }


    /**
     * Forwards all nine filters unchanged, without caching.
     */
    public static List<Segnalazione> getSegnalazioni(int entecod, int appaltoId, String protocolloUnivoco,
                                              int sede_id,
                                              int lavorazione, int index_file, int modalita_letturaPre, int flag_correttore, int stato_contatore) {

        return ReadingsDAO.getSegnalazioniForSpinner(entecod, appaltoId, protocolloUnivoco, sede_id, lavorazione, index_file, modalita_letturaPre, flag_correttore, stato_contatore);
    }

    public static TipoRilevazione getTipoRilevazione(String tipo) {

        // Loaded on first use only; later calls search the same list.
        if (tipiRilevazione ==  null)
            tipiRilevazione = CommonsDAO.getTipiRilevazione();

        TipoRilevazione result = null;
        Iterator<TipoRilevazione> iterator = tipiRilevazione.iterator();
        // Linear scan that stops at the first type whose tipo_rilevazione equals the argument
        // exactly; the result stays null when none matches.
        while (iterator.hasNext() && result == null) {
            TipoRilevazione tipoRilevazione = (TipoRilevazione) iterator.next();
            if (tipoRilevazione.tipo_rilevazione.equals(tipo))
                result = tipoRilevazione;
        }

        return result;
    }


    /**
     * Both optional-reading lookups pass their filters straight to ReadingsDAO without caching.
     */
    public static List<Segnalazione> hasNoOptionalReadingSegnalazioni(int entecod, int appaltoId, String fornitura,
                                                                      int idSedeFromXML, int idLavorazioneFromXML, int ordineGiro, int idModalitaLetturaPreavvisoFromXML, int idCorrettoreFromXML, int idStatoContatoreFromXML) {
        return ReadingsDAO.hasNoSegnalazioneLetturaFacoltativa(entecod, appaltoId, fornitura, idSedeFromXML, idLavorazioneFromXML, ordineGiro, idModalitaLetturaPreavvisoFromXML, idCorrettoreFromXML, idStatoContatoreFromXML);
    }

    public static List<Segnalazione> hasOptionalReadingSegnalazioni(int entecod, int appaltoId, String fornitura,
                                                                    int idSedeFromXML, int idLavorazioneFromXML, int ordineGiro, int idModalitaLetturaPreavvisoFromXML, int idCorrettoreFromXML, int idStatoContatoreFromXML) {
        return ReadingsDAO.hasSegnalazioneLetturaFacoltativa(entecod, appaltoId, fornitura, idSedeFromXML, idLavorazioneFromXML, ordineGiro, idModalitaLetturaPreavvisoFromXML, idCorrettoreFromXML, idStatoContatoreFromXML);
    }

}
