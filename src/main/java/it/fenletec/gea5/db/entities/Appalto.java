/*
 * Holds the settings of one appalto as an ActiveAndroid row in table appalto and as a Gson-mapped
 * object, so the same fields are filled from a JSON payload and persisted locally. Most settings
 * are plain ints, with a few strings and five boxed Integers. @SerializedName lets several fields
 * read a JSON key with another name. Two display layouts may come with the data. When either is
 * null, its getter falls back to a shared default parsed once from fixed JSON when the class
 * loads. toString prints a fixed subset of the fields for inspection.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.fenletec.gea5.model.DisplayConfiguration;

import app.rest.RestClient;

@Table(name="appalto", id="appalto_id")
public class Appalto extends Model {
    /**
     * Declared NOT NULL like most int columns here. As a primitive it stays 0 when the JSON lacks
     * its key, so a missing value is stored as 0 rather than rejected.
     */
    @Column(notNull = true)
    @Expose
    public int appalto_id;

    @Column(notNull = true)
    @SerializedName("appalto_ente_id") @Expose
    public int ente_id;

    @Column(length = 50)
    @Expose
    public String nome;

    /**
     * One of four String columns declared NOT NULL, with periodicita, pattern_in and pattern_out.
     * Unlike the int columns, these stay null when the JSON key is absent, so they must be set
     * before the row is saved.
     */
    @Column(notNull = true)
    @SerializedName("appalto_fornitura") @Expose
    public String fornitura;

    @Column(notNull = true)
    @Expose
    @SerializedName("appalto_tipo")
    public String periodicita;

    @Column(notNull = true)
    @SerializedName("appalto_esiste_tracciato") @Expose
    public int esiste_tracciato;

    @Column(notNull = true)
    @SerializedName("file_tipo") @Expose
    public int file_tipo_in;

    @Column(notNull = true)
    @Expose
    public int file_tipo_out;

    @Column(notNull = true)
    @SerializedName("appalto_lunghezza_record") @Expose
    public int lunghezza_record_in;

    @Column(notNull = true)
    @SerializedName("appalto_lunghezza_record_out") @Expose
    public int lunghezza_record_out;

    @Column(length = 20, notNull = true)
    @SerializedName("appalto_pattern") @Expose
    public String pattern_in;

    @Column(length = 20, notNull = true)
    @SerializedName("appalto_pattern_out") @Expose
    public String pattern_out;

    @Column
    @Expose
    public String pdr_alternative_label;

    @Column
    @SerializedName("appalto_separatore") @Expose
    public String separatore_in;

    @Column
    @SerializedName("appalto_separatore_out") @Expose
    public String separatore_out;

    @SerializedName("appalto_righe_di_intestazione") @Expose
    @Column(notNull = true)
    public int righe_di_intestazione_in;

    @Column(notNull = true)
    @SerializedName("appalto_righe_di_intestazione_out") @Expose
    public int righe_di_intestazione_out;

    @Column(notNull = true)
    @SerializedName("appalto_recupera_acc") @Expose
    public int recupera_acc;

    @Column(notNull = true)
    @SerializedName("appalto_recupera_cifre") @Expose
    public int recupera_cifre;

    @Column(notNull = true)
    @SerializedName("appalto_recupera_civico") @Expose
    public int recupera_civico;

    @Column(notNull = true)
    @SerializedName("appalto_recupera_letpre") @Expose
    public int recupera_letpre;

    @Column(notNull = true)
    @SerializedName("appalto_recupera_locazione") @Expose
    public int recupera_locazione;

    @Column(notNull = true)
    @SerializedName("appalto_recupera_matricola") @Expose
    public int recupera_matricola;

    @Column(notNull = true)
    @SerializedName("appalto_recupera_matricola_correttore") @Expose
    public int recupera_matricola_correttore;

    @Column(notNull = true)
    @SerializedName("appalto_recupera_note_contatore") @Expose
    public int recupera_note_contatore;

    @Column(notNull = true)
    @SerializedName("appalto_recupera_ubicazione_contatore") @Expose
    public int recupera_ubicazione_contatore;

    /**
     * This column allows SQL null, but a primitive int can never hold null, so the value saved is
     * the Java value, 0 when it was never set.
     */
    @Column
    @Expose
    public int consumo_minimo;

    @Column(notNull = true)
    @Expose
    @SerializedName("flag_decimali")
    public int flag_richiesti_decimali;

    @Column(notNull = true)
    @Expose
    @SerializedName("flag_correttore")
    public int flag_rileva_correttori;

    @Column
    @Expose
    public int legge_218;

    @Column
    @Expose
    public int legge_609;

    @Column
    @Expose
    public String ripassi_609;

    @Column
    @Expose
    @SerializedName("foto_cert_enable")
    public int foto_cert_enabled;

    @Column
    @Expose
    public int flag_lettura_facoltativa_cartello;

    @Column
    @Expose
    @SerializedName("navigazione_rotte")
    public int navigation_route;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_AccNoLett;

    @Column(notNull = true)
    @Expose
    public int flag_segn_su_non_lettura;


    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_A;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_B;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_N;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_Non_Trovati;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_C;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_R;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_L;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_I;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_su_Sostituiti;

    @Column
    @Expose
    public String record_indirizzo;

    @Column
    @Expose
    public String record_localita;

    @Column
    @Expose
    public String record_contatore;

    @Column
    @Expose
    public String record_note;

    @Column
    @Expose
    public String record_utente;

    @Column(notNull = true)
    @Expose
    public int recupera_coordinate_gps;

    @Column(notNull = true)
    @Expose
    public int mostra_letpre;

    @Column
    @Expose
    public int distanza_da_precedente;

    @Column
    @Expose
    public String obbligo_primo_passaggio;

    /**
     * This is a boxed Integer, like alert_id, hide_edit_ubicazione, hide_edit_ente and
     * has_to_datetime_sync. They are the only number fields that can stay null, so an absent value
     * differs from 0. Unboxing one of them while it is null throws NullPointerException, so
     * callers must check first.
     */
    @Column
    @Expose
    public Integer hide_primo_passaggio;

    @Column
    @Expose
    public int flag_ora_inizio;

    @Column
    @Expose
    public int gestione_data_limite;

    @Column
    @Expose
    public int flag_range_temporale;

    @Column
    @Expose
    public Integer alert_id;

    @Column
    @Expose
    public Integer hide_edit_ubicazione;

    @Column(notNull = true)
    @Expose
    public int esito_cartolina_default_su_non_letture;

    @Column
    @Expose
    public Integer hide_edit_ente;

    @Column
    @Expose
    public Integer has_to_datetime_sync;

    @Column
    @Expose
    public int obbligo_coordinate_manuali;

    @Column
    @Expose
    public int precisione_minima_gps;

    @Column
    @Expose
    public int flag_magazzino;

    @Column
    @Expose
    public int flag_defalchi;

    @Column
    @Expose
    public int obbligo_segn_su_consumo_alto;

    @Column
    @Expose
    public int obbligo_segn_su_consumo_basso;

    @Column
    @Expose
    public int obbligo_segn_su_consumo_nullo;

    @Column
    @Expose
    public int obbligo_segn_su_consumo_anomalo;

    @Column
    @Expose
    public int flag_chiusi_da_non_leggere;

    @Column
    @Expose
    public int flag_censimento_prese;

    @Column(notNull = true)
    @Expose
    public int pubblica_file_out_su_ftp;

    @Column(notNull = true)
    @Expose
    public int flag_avvisa_consumo_anomalo;

    @Column
    @Expose
    public int max_invio_record_per_file;

    @Column
    @Expose
    public int flag_blocco_lette;

    @Column
    @Expose
    public int num_retry_lettura_anomala;

    @Column
    @Expose
    public int localita_codificata;

    @Column
    @Expose
    public int localita_in_nome_file;

    @Column(notNull = true)
    @Expose
    public int obbligo_sovraimpressione_foto;

    @Column
    @Expose
    public int perc_min;

    @Column
    @Expose
    public int perc_max;

    @Column
    @Expose
    public int consumo_minimo_contatori_nuovi;

    @Column
    @Expose
    public int presenze;

    @Column
    @Expose
    public int gps_off;

    @Column
    @Expose
    public int flag_sezione_civici;

    @Column
    @Expose
    public int censimento_dettaglio_ubicazione;

    @Column
    @Expose
    public int censimento_sotto_locazione;

    @Column(notNull = true)
    @Expose
    public int obbligo_foto_cambio_acc;

    @Column
    @Expose
    public int extra_obbligo_locazione;

    @Column
    @Expose
    public int extra_num_foto;

    @Column
    @Expose
    public int flag_acc_da_locazione;

    @Column
    @Expose
    public int calcolo_consumo_terminale;

    @Column(notNull = true)
    @Expose
    public int flag_mat_let_su_consumo_anomalo;

    @Column(notNull = true)
    @Expose
    public int flag_segn_su_lettura;

    @Column(notNull = true)
    @Expose
    public int numero_segnalazioni;

    @Column(notNull = true)
    @Expose
    public int obbligo_due_foto;

    @Column(notNull = true)
    @Expose
    public int obbligo_lettura_con_zeri;

    // Layout predefiniti, usati quando l'appalto non ne specifica uno
    private static final DisplayConfiguration DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_SINGOLA= RestClient.gson.fromJson("{\"title\":{\"label\":\"Ente\",\"content\":\"[ente_descrizione]\",\"highlight\":false},\"rows\":[{\"label\":null,\"content\":\"[$localita_completa]\",\"highlight\":false},{\"label\":\"Stato contatore\",\"content\":\"[stato_contatore]\",\"highlight\":false},{\"label\":\"Fornitura\",\"content\":\"[fornitura]\",\"highlight\":false},{\"label\":\"Periodicità\",\"content\":\"[periodicita]\",\"highlight\":false},{\"label\":\"PDR\",\"content\":\"[pdr]\",\"highlight\":false},{\"label\":\"Cifre\",\"content\":\"[cifre]\",\"highlight\":false},{\"label\":\"Note ente\",\"content\":\"[note]\",\"highlight\":false},{\"label\":\"Ubicazione\",\"content\":\"[ubicazione]\",\"highlight\":false},{\"label\":\"Accessibilità\",\"content\":\"[acc]\",\"highlight\":false},{\"label\":null,\"content\":\"[utente]\",\"highlight\":false},{\"label\":null,\"content\":\"[$indirizzo_completo]\",\"highlight\":false},{\"label\":\"Codice Utente\",\"content\":\"[codice_utente]\",\"highlight\":false},{\"label\":\"Matricola\",\"content\":\"[matricola]\",\"highlight\":true}]}", DisplayConfiguration.class);
    /**
     * Like the single-record default above, this list layout is parsed once during class
     * initialization through the shared RestClient.gson. That instance must therefore be ready
     * when Appalto loads. If parsing throws, class initialization fails and Appalto cannot be
     * used.
     */
    private static final DisplayConfiguration DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_LISTA=RestClient.gson.fromJson("{\"title\":{\"label\":\"Mat:\",\"content\":\"[matricola]\",\"highlight\":false},\"rows\":[{\"label\":null,\"content\":\"[utente]\",\"highlight\":true},{\"label\":null,\"content\":\"PDR: [pdr] Cod.Ut.: [codice_utente]\",\"highlight\":false},{\"label\":null,\"content\":\"[$indirizzo_completo]\",\"highlight\":true},{\"label\":null,\"content\":\"[$localita_completa]\",\"highlight\":true}]}", DisplayConfiguration.class);

    /**
     * A per-appalto list layout. Null means none was supplied, and
     * getDefaultConfigurazioneVisualizzazioneLista turns that into the built-in default.
     */
    @Column
    @Expose
    public DisplayConfiguration configurazione_visualizzazione_lista;

    @Column
    @Expose
    public DisplayConfiguration configurazione_visualizzazione_singola;

    /**
     * Returns the stored layout whenever it is non-null and uses the default only for null. The
     * default is one static instance, so every appalto without its own layout receives the same
     * object, and a change made to it is seen by all of them.
     */
    public DisplayConfiguration getDefaultConfigurazioneVisualizzazioneLista(){
        return configurazione_visualizzazione_lista==null
                ? DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_LISTA
                : configurazione_visualizzazione_lista;
    }

    /**
     * Same fallback for the single-record layout: a null stored value yields
     * DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_SINGOLA, and any other value is returned as is.
     */
    public DisplayConfiguration getDefaultConfigurazioneVisualizzazioneSingola(){
        return configurazione_visualizzazione_singola==null
                ? DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_SINGOLA
                :configurazione_visualizzazione_singola;
    }

    /**
     * Builds one "name= value" line per listed field, each ending in a newline, and nulls print as
     * "null". For example, id 3 with no nome starts "appalto_id= 3\nnome= null\n". Fields not
     * listed, including the two layouts, are left out.
     */
    @Override
    public String toString() {
        String dump= "appalto_id= "+appalto_id+"\n";
        dump+="nome= "+nome+"\n";
        dump+="ente_id= "+ente_id+"\n";
        dump+="fornitura= "+fornitura+"\n";
        dump+="periodicita= "+periodicita+"\n";
        dump+="consumo_minimo= "+consumo_minimo+"\n";
        dump+="obbligo_foto_su_AccNoLett= "+obbligo_foto_su_AccNoLett+"\n";
        dump+="flag_segn_su_non_lettura= "+flag_segn_su_non_lettura+"\n";
        dump+="obbligo_foto_su_A= "+obbligo_foto_su_A+"\n";
        dump+="obbligo_foto_su_B= "+obbligo_foto_su_B+"\n";
        dump+="obbligo_foto_su_C= "+obbligo_foto_su_C+"\n";
        dump+="obbligo_foto_su_I= "+obbligo_foto_su_I+"\n";
        dump+="obbligo_foto_su_L= "+obbligo_foto_su_L+"\n";
        dump+="obbligo_foto_su_N= "+obbligo_foto_su_N+"\n";
        dump+="obbligo_foto_su_R= "+obbligo_foto_su_R+"\n";
        dump+="obbligo_foto_su_Non_Trovati= "+obbligo_foto_su_Non_Trovati+"\n";
        dump+="obbligo_foto_su_Sostituiti= "+obbligo_foto_su_Sostituiti+"\n";
        dump+="flag_lettura_facoltativa_cartello= "+flag_lettura_facoltativa_cartello+"\n";
        dump+="foto_cert_enabled= "+foto_cert_enabled+"\n";
        return dump;
    }
}
