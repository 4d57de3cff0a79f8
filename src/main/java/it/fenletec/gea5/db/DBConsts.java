/*
 * Holds the strings and int flags that the data-access code builds SQL from or uses to find cursor
 * columns, so each name is written in one place. Top-level members hold four CASE_ strings, one
 * flag column name and three int flag values. Nested classes group letture column names, raw ORDER
 * BY, GROUP BY and select fragments per sort mode, query result names and presence columns. The
 * nested classes only serve as namespaces: their members are compile-time constants reached as
 * DBConsts.LetturaFields.ente_id with no instance. Changing a value changes the SQL or column
 * lookup that uses it, so it must keep matching the real column or alias.
 */
package it.fenletec.gea5.db;

public class DBConsts {

    public static final String CASE_CITY = "comuni";
    public static final String CASE_ADDRESS = "indirizzi";
    public static final String CASE_ENTITY = "enti";
    public static final String CASE_POSTCARD = "cartolina";

    public static final String FLAG_CLOSE = "flag_chiusura";

    /**
     * The three FLAG_ values 0, 1 and 2 are distinct, so a stored flag equals at most one of them.
     */
    public static final int FLAG_NO_POSTCARD = 0;
    public static final int FLAG_POSTCARD = 1;
    public static final int FLAG_POSTCARD_NUM = 2;

    public class LetturaObjects {
        public static final String activities = "act";
        public static final String rilevazioni = "rilevazioni";
    }

    /**
     * Column names used with the letture table. FiltersDAO passes ente_id, acc, periodicita,
     * fornitura, indirizzo and localita to Cursor.getColumnIndex, which returns -1 when no column
     * has that name, so these values must match the schema exactly.
     */
    public class LetturaFields {

        public static final String lettura_id = "lettura_id";
        public static final String ente_id = "ente_id";
        public static final String interno_nuovo = "interno_nuovo";

        public static final String classe = "classe";
        public static final String cifre = "cifre";
        public static final String comune = "comune";
        public static final String pdr = "pdr";
        public static final String indirizzo = "indirizzo";
        public static final String civico = "civico";
        public static final String localita = "localita";
        public static final String matricola = "matricola";
        public static final String acc = "acc"; //accessibilità

        public static final String barrato = "barrato";
        public static final String appalto_id = "appalto_id";
        public static final String piano_nuovo = "piano_nuovo";
        public static final String scala_nuovo = "scala_nuova";
        public static final String chiave_decriptazione = "chiave_decriptazione";
        public static final String periodicita = "periodicita"; //periodicita
        public static final String fornitura = "fornitura";
        public static final String anno = "anno";
        public static final String portata = "portata";
        public static final String materiale = "materiale";
        public static final String marca = "marca";
        public static final String modello = "modello";
        public static final String stato_contatore = "stato_contatore";
        public static final String ubicazione = "ubicazione";
        public static final String locazione = "locazione";
        public static final String categoria_merceologica = "categoria_merceologica";

        public static final String segnalazioneANL = "ANL";

        /**
         * Three numbered slots, segn1 to segn3, each matched by a sotto_segn column with the same
         * number below.
         */
        public static final String segn1 = "segn1";
        public static final String segn2 = "segn2";
        public static final String segn3 = "segn3";

        public static final String sotto_segn = "sotto_segn";
        public static final String sotto_segn1 = "sotto_segn1";
        public static final String sotto_segn2 = "sotto_segn2";
        public static final String sotto_segn3 = "sotto_segn3";
        public static final String data_primo_passaggio = "data_primo_passaggio";
        public static final String data_fine = "data_fine";
        public static final String tipo_quadrante = "tipo_quadrante";
        public static final String cifre_correttore = "cifre_correttore";
        public static final String matricola_correttore = "matricola_correttore";
        public static final String matricola_radio = "matricola_radio";
        /**
         * flag_foto_N and foto_N come in three numbered pairs, with N from 1 to 3.
         */
        public static final String flag_foto_1 = "flag_foto_1";
        public static final String flag_foto_2 = "flag_foto_2";
        public static final String flag_foto_3 = "flag_foto_3";
        public static final String foto_1 = "foto_1";
        public static final String foto_2 = "foto_2";
        public static final String foto_3 = "foto_3";
        public static final String fabbricante = "fabbricante";

        public static final String fascia_oraria = "fascia_oraria";
        public static final String nota = "nota";

        /**
         * From here most names are a base column above plus a _nuovo, _nuova or _nuove suffix, for
         * example cifre and cifre_nuove or matricola and matricola_nuova.
         */
        public static final String acc_nuova = "acc_nuova";
        public static final String localita_nuova = "localita_nuova";
        public static final String indirizzo_nuovo = "indirizzo_nuovo";
        public static final String civico_nuovo = "civico_nuovo";
        public static final String comune_nuovo = "comune_nuovo";

        public static final String note = "note";

        public static final String motivo_non_lettura = "motivo_non_lettura";
        public static final String sotto_segnalazione = "sotto_segnalazione";
        public static final String cifre_nuove = "cifre_nuove";
        public static final String matricola_nuova = "matricola_nuova";
        public static final String classe_nuova = "classe_nuova";
        public static final String portata_nuova = "portata_nuova";
        public static final String materiale_nuovo = "materiale_nuovo";
        public static final String marca_nuova = "marca_nuova";
        public static final String fabbricante_nuovo = "fabbricante_nuovo";
        public static final String modello_nuovo = "modello_nuovo";
        public static final String anno_nuovo = "anno_nuovo";
        public static final String locazione_nuova = "locazione_nuova";
        public static final String cifre_correttore_nuove = "cifre_correttore_nuove";
        public static final String matricola_correttore_nuova = "matricola_correttore_nuova";
        public static final String tipo_quadrante_nuovo = "tipo_quadrante_nuovo";
        public static final String categoria_merceologica_nuova = "categoria_merceologica_nuova";
        public static final String ubicazione_nuova = "ubicazione_nuova";

        public static final String flag_fuori_giro = "flag_fuori_giro";

        public static final String barrato_nuovo = "barrato_nuovo";

        public static final String FLAG_RESTITUZIONE_CODE = "CODE";
        public static final String FLAG_RESTITUZIONE_DESC = "DESC";

        public static final String utente_nuovo= "utente_nuovo";

        public static final String note_nuove= "note_nuove";

        public static final String num_cartolina = "num_cartolina";


    }

    /**
     * Raw SQL fragments with three per sort mode: one for the select list, one GROUP BY and one
     * ORDER BY. All of them assume the readings table carries the alias l, as in "from letture l".
     * Each ends in a space or in ", ", so the next piece of SQL can be appended directly.
     */
    public class QuerySort {

        public static final String SORT_GROUP_BY_DEFAULT = "group by l.indirizzo ";


        /**
         * Every select fragment yields the same five names, ordine_vie, ordine_utenti, zona, libro
         * and pagina, and puts 0 in those the mode does not use, so results can be read by name
         * whatever the mode. For example, the zona mode gives 0 for ordine_vie and ordine_utenti
         * and the real l.zona, l.libro and l.pagina values. The order of the five differs between
         * modes, as ORDINE_LETTURISTA lists ordine_utenti first.
         */
        public static final String SORT_AS_DEFAULT = "0 as ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";

        public static final String SORT_ORDER_BY_DEFAULT = "order by l.indirizzo ";

        public static final String SORT_AS_ORDINE_LETTURISTA = "l.ordine_utenti, 0 as ordine_vie, 0 as zona, 0 as libro, 0 as pagina, ";

        /**
         * In each mode the GROUP BY lists the same keys as its ORDER BY, and every one ends with
         * l.indirizzo, so rows tied on the mode's own keys are still split and sorted by
         * l.indirizzo.
         */
        public static final String SORT_ORDER_BY_ORDINE_LETTURISTA = "order by l.ordine_utenti, l.indirizzo ";

        public static final String SORT_GROUP_BY_ORDINE_LETTURISTA = "group by l.ordine_utenti, l.indirizzo ";

        public static final String SORT_AS_ORDINE_VIE = "l.ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";

        public static final String SORT_ORDER_BY_ORDINE_VIE = "order by l.ordine_vie, l.indirizzo ";

        public static final String SORT_GROUP_BY_ORDINE_VIA = "group by l.ordine_vie, l.indirizzo ";

        public static final String SORT_AS_ZONA_LIBRO_PAGINA = "0 as ordine_vie, 0 as ordine_utenti, l.zona, l.libro, l.pagina, ";

        public static final String SORT_GROUP_BY_ZONA_LIBRO_PAGINA = "group by l.zona, l.libro, l.pagina, l.indirizzo ";

        public static final String SORT_ORDER_BY_ZONA_LIBRO_PAGINA = "order by l.zona, l.libro, l.pagina, l.indirizzo ";
    }

    /**
     * READING_TOT and READING_DONE_TOT hold the same value, so both find the same column.
     * READING_SORT_STREET and READING_SORT_USER equal the ordine_vie and ordine_utenti names that
     * every QuerySort select fragment produces.
     */
    public class QueryFields {

        public static final String READING_TOT = "totali";
        public static final String READING_DONE_TOT = "totali";
        public static final String READING_DONE_I = "impossibili";
        public static final String READING_ACC_A = "letture_acc_a";
        public static final String READING_ACC_P = "letture_acc_p";
        public static final String READING_ACC_N = "letture_acc_n";
        public static final String READING_DONE_L = "letture";

        public static final String READING_SORT_STREET = "ordine_vie";
        public static final String READING_SORT_USER = "ordine_utenti";
        public static final String READING_ = "";

    }

    /**
     * Column names of the presence records, kept apart from the letture columns above.
     */
    public class FieldsPresence {
        public static final String PRESENCE_DATE = "data";
        public static final String PRESENCE_START = "ora_inizio";
        public static final String PRESENCE_END = "ora_termine";
        public static final String PRESENCE_TOTAL = "totale";
        public static final String PRESENCE_TERMINAL = "num_terminale";
        public static final String PRESENCE_SENT = "spedito";
        public static final String PRESENCE_ID = "presenze_id";

    }
}
