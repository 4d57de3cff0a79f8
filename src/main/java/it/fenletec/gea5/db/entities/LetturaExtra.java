/*
 * Holds one row of the nuove_utenze table, which ActiveAndroid stores in SQLite and Gson exchanges
 * as JSON. Fields with @Column are persisted. Fields that carry only @Expose travel in JSON alone.
 * So the foto_N, foto_N_name and foto_N_crc strings live only in memory and in payloads, while
 * their flag_foto_N counterparts are stored. Fotos is neither persisted nor handled by an
 * Expose-filtering Gson, so it stays empty until code fills it.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

@Table(name = "nuove_utenze", id = "id")
public class LetturaExtra extends Model {
    
    /**
     * Field ente_id is stored in the column codice_ente, so raw queries must use the column name
     * while Java code uses the field name.
     */
    @Column(name = "codice_ente")
    @Expose
    public int ente_id; 

    @Column(name = "id", notNull = true)
    @Expose
    public int lettura_extra_id; 

    /**
     * A long rather than an int, so codes beyond the int range survive both storage and JSON.
     */
    @Column(name = "codice_utente")
    @Expose
    public long codice_utente;

    @Column(name = "appalto_id")
    @Expose
    public int appalto_id;

    /**
     * The reading is kept as text declared at 14 characters; SQLite does not enforce declared
     * lengths, so longer strings are still stored.
     */
    @Column(length = 14, name = "lettura")
    @Expose
    public String lettura;

    @Column(name = "flag_foto_1")
    @Expose
    public int flag_foto_1;

    @Column(name = "flag_foto_2")
    @Expose
    public int flag_foto_2;

    @Column(name = "flag_foto_3")
    @Expose
    public int flag_foto_3;

    @Expose
    public String foto_1;

    @Expose
    public String foto_2;

    @Expose
    public String foto_3;

    @Expose
    public String foto_1_name;

    @Expose
    public String foto_2_name;

    @Expose
    public String foto_3_name;

    @Expose
    public String foto_1_crc;

    @Expose
    public String foto_2_crc;

    @Expose
    public String foto_3_crc;

    @Column(name = "locazione")
    @Expose
    public int locazione;

    @Column(name = "locazione_nuova")
    @Expose
    public int locazione_nuova;

    @Column(name = "terminale")
    @Expose
    public int terminale;

    @Column(length = 100, name = "nota")
    @Expose
    public String nota;

    /**
     * Date and time are stored as 10- and 8-character strings rather than Date values, so sorting
     * or comparing them works on text.
     */
    @Column(length = 10, name = "data_lettura")
    @Expose
    public String data_lettura;

    @Column(length = 8, name = "ora_lettura")
    @Expose
    public String ora_lettura;

    @Column(length = 100, name = "indirizzo")
    @Expose
    public String indirizzo;

    @Column(length = 10, name = "civico")
    @Expose
    public String civico;

    @Column(length = 6, name = "cap")
    @Expose
    public String cap;

    @Column(length = 5, name = "piano")
    @Expose
    public String piano;

    @Column(length = 5, name = "interno")
    @Expose
    public String interno;

    @Column(length = 5, name = "scala")
    @Expose
    public String scala;

    @Column(length = 100, name = "localita")
    @Expose
    public String localita;

    /**
     * Coordinates are text of up to 16 characters here, unlike PosizioneLetturista, which stores
     * doubles.
     */
    @Column(length = 16, name = "longitudine")
    @Expose
    public String longitudine;

    @Column(length = 16, name = "latitudine")
    @Expose
    public String latitudine;

    @Column(length = 1, name = "acc")
    @Expose
    public String acc;

    @Column(length = 1, name = "acc_nuova")
    @Expose
    public String acc_nuova;

    @Column(name = "marca")
    @Expose
    public int marca;

    @Column(name = "marca_nuova")
    @Expose
    public int marca_nuova;

    @Column(name = "cifre")
    @Expose
    public String cifre;

    @Column(length = 20, name = "matricola")
    @Expose
    public String matricola;

    @Column(length = 10, name = "portata")
    @Expose
    public String portata;

    @Column(name = "classe")
    @Expose
    public String classe;

    @Column(length = 100, name = "ubicazione_nuova")
    @Expose
    public String ubicazione_nuova;

    @Column(name = "progressivo")
    @Expose
    public int progressivo;

    @Column(name = "sequenza")
    @Expose
    public int sequenza;

    @Column(name = "extra")
    @Expose
    public String extra;

    @Expose(serialize = false, deserialize = false)
    public ArrayList<LetturaFoto> Fotos;

    @Column(name = "lavorazione_id")
    @Expose
    public int lavorazione_id;

    // Not persisted and not serialized
    public String mensola;
    public String isolato;
}
