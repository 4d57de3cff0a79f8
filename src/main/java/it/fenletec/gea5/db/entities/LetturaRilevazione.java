/*
 * Holds one detected value tied to a reading, stored in letture_rilevazioni and exchanged as JSON.
 * Three fields carry a let_ prefix in Java and in their columns but use unprefixed JSON keys
 * through @SerializedName, so column names and payload keys differ. Limits, previous values and
 * the reading itself are kept as strings rather than numbers.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "letture_rilevazioni", id = "id")
public class LetturaRilevazione extends Model {

    @Column(name = "delta_tempo")
    @Expose
    public int delta_tempo;

    @Column(name = "leader")
    @Expose
    public int leader;

    /**
     * Stored as let_lettura_id but read and written in JSON as lettura_id; changing the annotation
     * changes the key the payload uses.
     */
    @Column(name = "let_lettura_id", notNull = true)
    @Expose
    @SerializedName("lettura_id")
    public int let_lettura_id;

    /**
     * The declared length of 6 does not restrict the Java int, which still holds the full int
     * range.
     */
    @Column(length = 6, name = "lunghezza_max")
    @Expose
    public int lunghezza_max;

    @Column(name = "oltre_al_max")
    @Expose
    public int oltre_al_max;

    @Column(length = 8, name = "ora_lettura")
    @Expose
    public String ora_lettura;

    @Column(name = "rilevazione_id", notNull = true)
    @Expose
    public int rilevazione_id;

    @Column(name = "tentativi")
    @Expose
    public int tentativi;

    /**
     * NOT NULL with a String type, so tipo_rilevazione must be set before saving or the insert
     * fails.
     */
    @Column(name = "tipo_rilevazione", notNull = true)
    @Expose
    public String tipo_rilevazione;

    @Column(length = 50, name = "extra_rilevazione")
    @Expose
    public String extra_rilevazione;

    @Column(length = 1, name = "flag")
    @Expose
    public String flag;

    @Column(length = 1, name = "flag1")
    @Expose
    public String flag1;

    @Column(length = 1, name = "flag2")
    @Expose
    public String flag2;

    @Column(length = 1, name = "flag3")
    @Expose
    public String flag3;

    @Column(length = 20, name = "formato")
    @Expose
    public String formato;

    /**
     * Limits are text of up to 20 characters, so any numeric check against lettura needs explicit
     * parsing.
     */
    @Column(length = 20, name = "limite_massimo")
    @Expose
    public String limite_massimo;

    @Column(length = 20, name = "limite_minimo")
    @Expose
    public String limite_minimo;

    @Column(name = "lettura_map")
    @Expose
    public String lettura_map;

    @Column(length = 20, name = "lettura_precedente_ditta")
    @Expose
    public String lettura_precedente_ditta;

    @Column(length = 20, name = "lettura_precedente_ente")
    @Expose
    public String lettura_precedente_ente;

    @Column(length = 20, name = "lettura")
    @Expose
    public String lettura;

    /**
     * Integer rather than int, so an absent parent is stored and serialized as null instead of 0.
     */
    @Column(name = "padre_id")
    @Expose
    public Integer padre_id;

    /**
     * Renamed the same way as let_lettura_id, with JSON keys lettura_progressivo and, below,
     * lettura_sequenza.
     */
    @Column(length = 11, name = "let_lettura_progressivo")
    @Expose
    @SerializedName("lettura_progressivo")
    public int let_lettura_progressivo;

    @Column(length = 8, name = "let_lettura_sequenza")
    @Expose
    @SerializedName("lettura_sequenza")
    public int let_lettura_sequenza;

}
