/*
 * Holds one record of the letture table as an ActiveAndroid model, and the same object is
 * exchanged as JSON through the shared Gson instance in RestClient. Fields marked @Column map to
 * table columns. The Rilevazioni, Fotos and mActivities lists and several photo and signature
 * fields have no @Column, so they live only in memory or in JSON. Two display helpers join the
 * address and locality parts into single strings, and hasNoSegnalazione tests the three segn
 * codes. toSql and toString turn the record, and each non-null entry of Rilevazioni, into
 * multi-line text that uses one shared separator.
 */
package it.fenletec.gea5.db.entities;

import android.content.Context;

import app.core.StringUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.rest.RestClient;

/**
 * Maps the class to the letture table, with lettura_id as the name of ActiveAndroid's id column.
 */
@Table(name = "letture", id = "lettura_id")
public class Lettura extends Model {

    @Expose
    @Column(name = "lettura_id", notNull = true)
    @SerializedName(value = "id")
    public int lettura_id;

    /**
     * This list is not a column, so this model does not store its entries in the letture table.
     * toSql emits one entry per non-null element, and toString lists the fields of each one. The
     * synchronized wrapper guards each single list call; null elements are allowed and both
     * methods skip them.
     */
    @Expose
    public List<LetturaRilevazione> Rilevazioni = Collections.synchronizedList(new ArrayList<LetturaRilevazione>());

    @Expose(serialize = false, deserialize = false)
    public List<LetturaFoto> Fotos = Collections.synchronizedList(new ArrayList<LetturaFoto>());

    @Expose
    @Column(name = "extra", length = 500)
    public String extra;

    @Expose
    @Column(name = "matricola", length = 30)
    public String matricola;

    @Expose
    @Column(name = "pdr")
    public String pdr;

    @Expose
    @Column(name = "ordine_civici")
    public int ordine_civici;

    @Expose
    @Column(name = "indirizzo", length = 100)
    public String indirizzo;

    @Expose
    @Column(name = "civico", length = 10)
    public String civico;

    @Expose
    @Column(name = "barrato", length = 5)
    public String barrato;

    @Expose
    @Column(name = "localita", length = 100)
    public String localita;

    @Expose
    @Column(name = "interno", length = 5)
    public String interno;

    @Expose
    @Column(name = "scala", length = 5)
    public String scala;

    @Expose
    @Column(name = "piano", length = 5)
    public String piano;

    @Expose
    @Column(name = "comune", length = 100)
    public String comune;

    @Expose
    @Column(name = "cap", length = 6)
    public String cap;

    @Expose
    @Column(name = "provincia", length = 2)
    public String provincia;

    @Expose
    @Column(name = "cifre", length = 3)
    public String cifre;

    @Expose
    @Column(name = "utente", length = 100)
    public String utente;

    @Expose
    @Column(name = "data_lettura_precedente_ente", length = 10)
    public String data_lettura_precedente_ente;

    @Expose
    @Column(name = "data_lettura_precedente_ditta", length = 10)
    public String data_lettura_precedente_ditta;

    @Expose
    @Column(name = "ordine_utenti")
    public int ordine_utenti;

    @Expose
    @Column(name = "progressivo")
    public int progressivo;

    @Expose
    @Column(name = "progressivo_istruzione")
    public int progressivo_istruzione;

    @Expose
    @Column(name = "sequenza")
    public int sequenza;

    @Expose
    @Column(name = "lavorazione_id")
    public int lavorazione_id;

    @Expose
    @Column(name = "fornitura", length = 1)
    public String fornitura;

    @Expose
    @Column(name = "codice_utente")
    public long codice_utente;

    @Expose
    @Column(name = "flag_fuori_giro")
    public int flag_fuori_giro;

    @Expose
    @Column(name = "flag_giro_contatore")
    public int flag_giro_contatore;

    @Expose
    @Column(name = "sotto_segn1")
    public String sotto_segn1;

    @Expose
    @Column(name = "sotto_segn2")
    public String sotto_segn2;

    @Expose
    @Column(name = "sotto_segn3")
    public String sotto_segn3;

    @Expose
    @Column(name = "note", length = 100)
    public String note;

    @Expose
    @Column(name = "nota", length = 100)
    public String nota;

    @Expose
    @Column(name = "accessibile_non_letto")
    public int accessibile_non_letto;

    @Expose
    @Column(name = "categoria_merceologica")
    public int categoria_merceologica;

    @Expose
    @Column(name = "materiale")
    public int materiale;

    @Expose
    @Column(name = "locazione")
    public int locazione;

    @Expose
    @Column(name = "classe")
    public int classe;

    @Expose
    @Column(name = "consumo_annuo")
    public int consumo_annuo;

    @Expose
    @Column(name = "consumo_gg")
    public double consumo_gg;

    @Expose
    @Column(name = "matricola_contatore_padre", length = 30)
    public String matricola_contatore_padre;

    @Expose
    @Column(name = "fascia_oraria", length = 10)
    public String fascia_oraria;

    @Expose
    @Column(name = "stato_contatore", length = 1)
    public String stato_contatore;

    @Expose
    @Column(name = "matricola_radio")
    public String matricola_radio;

    @Expose
    @Column(name = "marca")
    public int marca;

    @Expose
    @Column(name = "modello")
    public int modello;

    @Expose
    @Column(name = "portata")
    public String portata;

    @Expose
    @Column(name = "fabbricante")
    public int fabbricante;

    @Expose
    @Column(name = "marca_nuova")
    public int marca_nuova;

    @Expose
    @Column(name = "modello_nuovo")
    public int modello_nuovo;

    @Expose
    @Column(name = "portata_nuova")
    public String portata_nuova;

    @Expose
    @Column(name = "fabbricante_nuovo")
    public int fabbricante_nuovo;

    @Expose
    @Column(name = "matricola_correttore_nuova", length = 30)
    public String matricola_correttore_nuova;

    @Expose
    @Column(name = "cifre_correttore", length = 3)
    public String cifre_correttore;

    @Expose
    @Column(name = "matricola_correttore", length = 30)
    public String matricola_correttore;

    @Expose
    @Column(name = "data_inizio", length = 10)
    public String data_inizio;

    @Expose
    @Column(name = "data_fine", length = 10)
    public String data_fine;

    @Expose
    @Column(name = "data_primo_passaggio", length = 10)
    public String data_primo_passaggio;

    @Expose
    @Column(name = "ora_primo_passaggio", length = 8)
    public String ora_primo_passaggio;

    @Expose
    @Column(name = "data_secondo_passaggio", length = 10)
    public String data_secondo_passaggio;

    @Expose
    @Column(name = "ora_secondo_passaggio", length = 8)
    public String ora_secondo_passaggio;

    @Expose
    @Column(name = "categoria_merceologica_nuova")
    public int categoria_merceologica_nuova;

    @Expose
    @Column(name = "materiale_nuovo")
    public int materiale_nuovo;

    @Expose
    @Column(name = "locazione_nuova")
    public int locazione_nuova;

    @Expose
    @Column(name = "classe_nuova")
    public int classe_nuova;

    @Expose
    @Column(name = "cifre_correttore_nuove", length = 3)
    public String cifre_correttore_nuove;

    @Expose
    @Column(name = "flag_lettura", length = 5)
    public String flag_lettura;

    @Expose
    @Column(name = "data_lettura", length = 10)
    public String data_lettura;

    @Expose
    @Column(name = "note_nuove", length = 100)
    public String note_nuove;
    
    @Expose
    @Column(name = "flag_foto_1")
    public int flag_foto_1;

    @Expose
    @Column(name = "flag_foto_2")
    public int flag_foto_2;

    @Expose
    @Column(name = "flag_foto_3")
    public int flag_foto_3;

    @Expose
    @Column(name = "flag_foto_4")
    public int flag_foto_4;

    @Expose
    @Column(name = "flag_foto_5")
    public int flag_foto_5;

    @Expose
    @Column(name = "flag_foto_6")
    public int flag_foto_6;

    @Expose
    @Column(name = "flag_sotto_segn_nota_extra")
    public int flag_sotto_segn_nota_extra;

    @Expose
    @Column(name = "flag_foto_cert")
    public int flag_foto_cert;

    @Expose
    @Column(name = "retry_lettura_anomala")
    public int retry_lettura_anomala;

    @Expose
    @Column(name = "codice_sblocco")
    public String codice_sblocco;

    /**
     * This field is exposed but has no column, so it is not part of the stored row and only
     * travels through JSON.
     */
    @Expose
    public String firma_name;

    @Column(name = "codice_sblocco_inserito")
    public String codice_sblocco_inserito;

    @Expose
    @Column(name = "data_lettura_int", length = 10)
    public int data_lettura_int;

    @Column
    public int tag_check;

    @Expose
    @Column(name = "chiave_decriptazione")
    public String chiave_decriptazione;

    @Expose
    @Column(name = "longitudine_walkby", length = 16)
    public String longitudine_walkby;

    @Expose
    @Column(name = "latitudine_walkby", length = 16)
    public String latitudine_walkby;

    @Expose
    @Column(name = "altitudine_walkby", length = 16)
    public String altitudine_walkby;

    @Expose
    @Column(name = "indice_file")
    public int indice_file;

    @Expose
    @Column(name = "pagina")
    public int pagina;

    @Expose
    @Column(name = "numero_invio", length = 2)
    public int numero_invio;

    @Expose
    @Column(name = "telelettura")
    public int telelettura;

    @Expose
    @Column(name = "terminale")
    public int terminale;

    @Expose
    @Column(name = "foto_cert")
    public String foto_cert;

    @Expose
    @Column(name = "raw_message")
    public String raw_message;

    @Expose
    @Column(name = "esito_contatto")
    public String esito_contatto;

    /**
     * This field is neither stored nor exposed; it only holds what is assigned at runtime, and
     * toString prints it.
     */
    public String ente_descrizione;

    /**
     * Stored in the ente_id column but exchanged in JSON under the key codice_ente, so server
     * payloads must use that key.
     */
    @Column(name = "ente_id")
    @Expose
    @SerializedName(value = "codice_ente")
    public int ente_id;

    @Column(name = "appalto_id")
    @Expose
    public int appalto_id;

    @Column(name = "lettura_eseguita", length = 1)
    @Expose
    public String lettura_eseguita;

    @Column(name = "acc", length = 1)
    @Expose
    public String acc;

    @Column(name = "acc_nuova", length = 1)
    @Expose
    public String acc_nuova;

    @Column(name = "ubicazione", length = 100)
    @Expose
    public String ubicazione;

    @Column(name = "ubicazione_nuova", length = 100)
    @Expose
    public String ubicazione_nuova;

    @Column(name = "utente_nuovo", length = 100)
    @Expose
    public String utente_nuovo;

    @Column(name = "indirizzo_nuovo", length = 100)
    @Expose
    public String indirizzo_nuovo;

    @Column(name = "localita_nuova", length = 100)
    @Expose
    public String localita_nuova;

    @Column(name = "comune_nuovo", length = 100)
    @Expose
    public String comune_nuovo;

    @Column(name = "matricola_nuova", length = 30)
    @Expose
    public String matricola_nuova;

    @Column(name = "piano_nuovo", length = 5)
    @Expose
    public String piano_nuovo;

    @Column(name = "scala_nuova", length = 5)
    @Expose
    public String scala_nuova;

    @Column(name = "barrato_nuovo", length = 5)
    @Expose
    public String barrato_nuovo;

    @Column(name = "interno_nuovo", length = 5)
    @Expose
    public String interno_nuovo;
    @Column(name = "altitudine", length = 16)
    @Expose
    public String altitudine;
    @Column(name = "latitudine", length = 16)
    @Expose
    public String latitudine;
    @Column(name = "longitudine", length = 16)
    @Expose
    public String longitudine;
    /**
     * Like not_found further down, this field carries no annotation, so it lives only in memory
     * and is never persisted or serialized under an expose-only Gson.
     */
    public int flag_closed;
    /**
     * The manual and old coordinate pairs and coordinate_manuali are stored as columns but not
     * exposed, so they are kept out of expose-only JSON.
     */
    @Column(name = "manual_longitude", length = 16)
    public String manual_longitude;
    @Column(name = "manual_latitude", length = 16)
    public String manual_latitude;
    @Column(name = "old_longitude", length = 16)
    public String old_longitude;
    @Column(name = "old_latitude", length = 16)
    public String old_latitude;
    @Column(name = "coordinate_manuali")
    public int coordinate_manuali;
    /**
     * hasNoSegnalazione checks segn1 to segn3. toSql passes segn1 and segn2, each with its
     * sotto_segn partner.
     */
    @Column(name = "segn1", length = 5)
    @Expose
    public String segn1;
    @Column(name = "segn2", length = 5)
    @Expose
    public String segn2;
    @Column(name = "segn3", length = 5)
    @Expose
    public String segn3;

    /**
     * foto_1 to foto_6 are exposed but have no column, and so are the firma, crc and name fields
     * further down, except foto_cert_name and foto_cert_crc. These values exist only in memory and
     * in JSON.
     */
    @Expose
    public String foto_1;
    @Expose
    public String foto_2;
    @Expose
    public String foto_3;
    @Expose
    public String foto_4;
    @Expose
    public String foto_5;
    @Expose
    public String foto_6;
    @Column(name = "battery_level")
    @Expose
    public double battery_level;
    @Column(name = "stato_time")
    @Expose
    public Date stato_time;
    @Column(name = "ordine_vie")
    @Expose
    public int ordine_vie;
    @Column(name = "numero_satelliti")
    @Expose
    public int numero_satelliti;

    /**
     * This list is exposed to JSON but is not a column, and no method in this class reads it.
     */
    @Expose
    public List<ActivityEntity> mActivities = Collections.synchronizedList(new ArrayList<ActivityEntity>());

    @Expose
    @Column(name = "accuracy", length = 16)
    public String accuracy;
    @Expose
    @Column(name = "pdop", length = 16)
    public String pdop;

    @Column(name = "perc_min")
    @Expose
    public int perc_min;
    @Column(name = "perc_max")
    @Expose
    public int perc_max;
    @Column(name = "data_reale_lettura", length = 10)
    @Expose
    public String data_reale_lettura;
    @Column(name = "alert")
    @Expose
    public String alert;
    @Expose
    @Column(name = "ora_inizio")
    public String ora_inizio;

    @Expose
    @Column(name = "censimenti")
    public String censimenti;

    @Expose
    @Column(name = "data_limite_avviso")
    public Date data_limite_avviso;
    @Expose
    @Column(name = "data_ora_appuntamento")
    public Date data_ora_appuntamento;
    @Expose
    @Column(name = "anno", length = 4)
    public String anno;
    @Expose
    @Column(name = "anno_nuovo", length = 4)
    public String anno_nuovo;
    @Expose
    @Column(name = "pdp", length = 30)
    public String pdp;
    @Expose
    @Column(name = "stato", length = 3)
    public String stato;
    @Expose
    @Column(name = "libro")
    public int libro;
    @Expose
    @Column(name = "guasto_metrologico")
    public int guasto_metrologico;
    @Expose
    @Column(name = "autolettura")
    public int autolettura;
    @Expose
    @Column(name = "zona")
    public int zona;
    @Expose
    @Column(name = "cartolina")
    public int cartolina;
    @Expose
    @Column(name = "carico")
    public int carico;
    @Expose
    @Column(name = "cifre_nuove", length = 3)
    public String cifre_nuove;
    @Expose
    @Column(name = "foto_rilevate")
    public int foto_rilevate;

    @Expose
    @Column(name = "flag_controllata", length = 1)
    public String flag_controllata;

    @Expose
    @Column(name = "periodicita", length = 1)
    public String periodicita;

    @Expose
    @Column(name = "modalita_preavviso")
    public int modalita_preavviso;

    /**
     * This field has no annotation, so it is neither stored as a column nor exposed to JSON.
     */
    public int not_found;

    /**
     * Starts as false for every new instance and is persisted in the cartelloToSend column.
     */
    @Column(name = "cartelloToSend")
    @Expose
    public boolean cartelloToSend = false;

    @Expose
    @Column(name = "tipo_quadrante", length = 1)
    public String tipo_quadrante;
    @Expose
    @Column(name = "tipo_quadrante_nuovo", length = 1)
    public String tipo_quadrante_nuovo;
    @Expose
    @Column(name = "num_cartolina")
    public String num_cartolina;
    @Expose
    @Column(name = "civico_nuovo", length = 10)
    public String civico_nuovo;
    @Expose
    @Column(name = "toponomastica", length = 50)
    public String toponomastica;

    @Expose
    @Column(name = "col1", length = 50)
    public String col1;

    @Expose
    @Column(name = "col2", length = 50)
    public String col2;

    @Expose
    @Column(name = "col3", length = 50)
    public String col3;

    @Expose
    @Column(name = "col4", length = 50)
    public String col4;

    @Expose
    @Column(name = "col5", length = 50)
    public String col5;

    @Expose
    @Column(name = "col6", length = 50)
    public String col6;

    @Expose
    @Column(name = "col7", length = 50)
    public String col7;

    @Expose
    @Column(name = "col8", length = 50)
    public String col8;

    @Expose
    @Column(name = "col9", length = 50)
    public String col9;

    @Expose
    @Column(name = "col10", length = 50)
    public String col10;

    @Expose
    public String firma;

    @Expose
    public String firma_crc;

    @Expose
    public String foto_1_crc;

    @Expose
    public String foto_2_crc;

    @Expose
    public String foto_3_crc;

    @Expose
    public String foto_4_crc;

    @Expose
    public String foto_5_crc;

    @Expose
    public String foto_6_crc;

    /**
     * Unlike the numbered photo names and crcs, the certificate photo name and crc are both stored
     * as columns and exposed to JSON.
     */
    @Column(name = "foto_cert_name")
    @Expose
    public String foto_cert_name;

    @Column(name = "foto_cert_crc")
    @Expose
    public String foto_cert_crc;

    @Expose
    public String foto_1_name;

    @Expose
    public String foto_2_name;

    @Expose
    public String foto_3_name;

    @Expose
    public String foto_4_name;

    @Expose
    public String foto_5_name;

    @Expose
    public String foto_6_name;

    /**
     * Starts from indirizzo, then appends civico, barrato after a slash, and interno, scala and
     * piano after spaces. Each part is added only when StringUtils.isBlank reports it as not
     * blank. For example, indirizzo Via Roma with civico 12, barrato A, interno 3, scala blank and
     * piano 2 yields Via Roma 12/A 3 2.
     */
    public String getIndirizzoCompleto(){
        // The StringBuilder(String) constructor throws NullPointerException when given null, so
        // indirizzo must be set before this method is called.
        StringBuilder out = new StringBuilder(this.indirizzo);

        if(!StringUtils.isBlank(civico)){
            out.append(" ");
            out.append(this.civico);
        }

        if(!StringUtils.isBlank(barrato)){
            // The slash attaches barrato directly to the civico with no surrounding spaces, unlike
            // the space-separated parts that follow.
            out.append("/");
            out.append(this.barrato);
        }

        if(!StringUtils.isBlank(interno)){
            out.append(" ");
            out.append(this.interno);
        }

        if(!StringUtils.isBlank(scala)){
            out.append(" ");
            out.append(this.scala);
        }

        if(!StringUtils.isBlank(piano)){
            out.append(" ");
            out.append(this.piano);
        }

        return out.toString();
    }

    /**
     * Joins localita, comune, provincia and cap into one line. With localita Borgo, comune Torino,
     * provincia TO and cap 10100 it returns Borgo di Torino (TO) 10100. If localita equals comune,
     * the result is Torino (TO) 10100; if localita is blank, the text starts from comune.
     */
    public String getLocalitaCompleta(){
        StringBuilder out = new StringBuilder();

        if(!StringUtils.isBlank(localita)){
            out.append(localita);
        }

        if(!StringUtils.isBlank(comune)){
            // When nothing has been appended yet, comune opens the text on its own, without the di
            // joiner.
            if(out.length() == 0) {
                out.append(comune);
            }else {

                // This comparison is exact and case sensitive, so localita Torino with comune
                // TORINO still produces Torino di TORINO.
                if(!comune.equals(localita)) {
                    out.append(" di ");
                    out.append(comune);
                }
            }

        }

        // When localita and comune are both blank, the result begins with the space before the
        // parenthesis. With only a cap set, it begins with a space as well.
        if(!StringUtils.isBlank(provincia)){
            out.append(" (");
            out.append(provincia);
            out.append(")");
        }

        if(!StringUtils.isBlank(cap)){
            out.append(" ");
            out.append(cap);
        }

        return out.toString();
    }

    // True when none of segn1, segn2 and segn3 is set
    public boolean hasNoSegnalazione() {
        // The sotto_segn sub-codes and the note fields play no part in this result; only the three
        // main codes count.
        return StringUtils.isBlank(segn1)
                && StringUtils.isBlank(segn2)
                && StringUtils.isBlank(segn3);
    }

    String toJson() {
        return RestClient.gson.toJson(this);
    }

    /**
     * Produces text only; nothing is run against a database here. For each non-null entry of
     * Rilevazioni, it formats the string resource log_query_reading_insert with 28 values and
     * appends the result after the separator that toString also uses. Two non-null entries give
     * two appended blocks, and an empty list gives the empty string.
     */
    public String toSql(Context context){
        String sql = "";
        for (LetturaRilevazione rilevazione : Rilevazioni) {
            if (rilevazione != null) {
                // Only lettura and ora_lettura come from the current entry; every other argument
                // is the same for all entries of this record.
                String lettura = rilevazione.lettura;
                String ora_lettura = rilevazione.ora_lettura;
                // The argument order must match the positional placeholders in the resource, so
                // adding or moving a value means changing the resource too. The int fields are
                // turned into strings by concatenating them with an empty string.
                sql += " \n*/* " + context.getString(R.string.log_query_reading_insert,
                        "" + lettura_id,
                        matricola,
                        matricola_nuova,
                        utente,
                        lettura_eseguita,
                        pdr,
                        data_primo_passaggio,
                        ora_primo_passaggio,
                        data_secondo_passaggio,
                        ora_secondo_passaggio,
                        data_lettura,
                        ora_lettura,
                        ""+lavorazione_id,
                        ""+ente_id,
                        ""+appalto_id,
                        acc_nuova, 
                        segn1, 
                        sotto_segn1, 
                        segn2, 
                        sotto_segn2,
                        ""+progressivo,
                        ""+sequenza,
                        lettura,
                        ""+locazione_nuova,
                        flag_lettura,
                        note_nuove,
                        cifre_nuove,
                        cifre_correttore_nuove);
            }
        }

        return sql;
    }

    @Override
    public String toString() {
        String out = "";

        out += "lettura_id  " + lettura_id + " \n*/* ";
        out += "lettura_eseguita  " + lettura_eseguita + " \n*/* ";
        out += "matricola  " + matricola + " \n*/* ";
        out += "nome utente  " + utente + " \n*/* ";
        out += "PDR  " + pdr + " \n*/* ";
        out += " data_lettura " + data_lettura + " \n*/* ";
        out += " ora_primo_passaggio " + ora_primo_passaggio + " \n*/* ";

        out += "lavorazione_id  " + lavorazione_id + " \n*/* ";
        out += "ente_id  " + ente_id + " \n*/* ";
        out += "ente_descrizione  " + ente_descrizione + " \n*/* ";
        out += "appalto_id  " + appalto_id + " \n*/* ";

        out += " acc " + acc + " \n*/* ";
        out += " acc_nuova " + acc_nuova + " \n*/* ";

        // Each non-null entry adds seven labelled lines in a fixed order, and null entries add
        // nothing.
        for (LetturaRilevazione rilevazione : Rilevazioni) {
            if (rilevazione != null) {
                out += "rilevazione.lettura  " + rilevazione.lettura + " \n*/* ";
                out += "rilevazione.let_lettura_id  " + rilevazione.let_lettura_id + " \n*/* ";
                out += "rilevazione.lettura_map  " + rilevazione.lettura_map + " \n*/* ";
                out += " rilevazione.let_lettura_progressivo " + rilevazione.let_lettura_progressivo + " \n*/* ";
                out += "rilevazione.let_lettura_sequenza  " + rilevazione.let_lettura_sequenza + " \n*/* ";
                out += "rilevazione.tipo_rilevazione  " + rilevazione.tipo_rilevazione + " \n*/* ";
                out += " rilevazione.ora_lettura " + rilevazione.ora_lettura + " \n*/* ";
            }
        }

        // Each non-null photo adds four labelled lines. The element order follows the list, which
        // can change if other code modifies it concurrently.
        for (LetturaFoto foto : Fotos) {
            if (foto != null) {
                out += "foto.lettura_id   " + foto.lettura_id + " \n*/* ";
                out += "foto.nome_file  " + foto.nome_file + " \n*/* ";
                out += "foto.percorso_file  " + foto.percorso_file + " \n*/* ";
                out += " foto.indice_foto " + foto.indice_foto + " \n*/* ";
            }
        }

        out += "segn1  " + segn1 + " \n*/* ";
        out += "sotto_segn1  " + sotto_segn1 + " \n*/* ";
        out += "segn2  " + segn2 + " \n*/* ";
        out += "sotto_segn2  " + sotto_segn2 + " \n*/* ";
        out += " segn3 " + segn3 + " \n*/* ";
        out += "sotto_segn3  " + sotto_segn3 + " \n*/* ";

        out += "accessibile_non_letto  " + accessibile_non_letto + " \n*/* ";

        out += "locazione  " + locazione + " \n*/* ";
        out += "locazione_nuova  " + locazione_nuova + " \n*/* ";
        // Only photos 1 to 3 are listed, each with its name and crc; foto_4 to foto_6 are left out
        // of the dump.
        out += "foto_1  " + foto_1 + " \n*/* ";
        out += " foto_1_name " + foto_1_name + " \n*/* ";
        out += " foto_1_crc " + foto_1_crc + " \n*/* ";
        out += "foto_2  " + foto_2 + " \n*/* ";
        out += " foto_2_name " + foto_2_name + " \n*/* ";
        out += "foto_2_crc  " + foto_2_crc + " \n*/* ";
        out += " foto_3 " + foto_3 + " \n*/* ";
        out += "foto_3_name  " + foto_3_name + " \n*/* ";
        out += "foto_3_crc  " + foto_3_crc + " \n*/* ";
        out += " flag_lettura " + flag_lettura + " \n*/* ";
        out += " fornitura " + fornitura + " \n*/* ";
        out += "note  " + note + " \n*/* ";
        out += "note_nuove  " + note_nuove + " \n*/* ";
        out += "codice_utente  " + codice_utente + " \n*/* ";
        out += " cifre " + cifre + " \n*/* ";
        out += "cifre_nuove  " + cifre_nuove + " \n*/* ";
        out += " cifre_correttore " + cifre_correttore + " \n*/* ";
        out += " cifre_correttore_nuove " + cifre_correttore_nuove + " \n*/* ";
        out += " chiave_decriptazione  " + chiave_decriptazione + " \n*/* ";
        out += " longitudine_walkby  " + longitudine_walkby + " \n*/* ";
        out += " latitudine_walkby  " + latitudine_walkby + " \n*/* ";
        out += " altitudine_walkby  " + altitudine_walkby + " \n*/* ";

        out += " pdp  " + pdp + " \n*/* ";
        out += " foto_cert " + foto_cert + " \n*/* ";
        // raw_message is the only field here that is skipped when null instead of being printed as
        // null.
        if (raw_message != null)
            out += " raw_message  " + raw_message + " \n*/* ";

        return out;
    }
}
