package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Kind of a reading value (tipo_rilevazione, e.g. "Cr", "Ct") and the label shown for it. The
 * table id column is tipo_rilevazione_id, filled from JSON "id".
 */
@Table(name = "tipi_rilevazione", id = "tipo_rilevazione_id")
public class TipoRilevazione extends Model {

    /**
     * Named like the table's id column, so the server's JSON "id" is stored as the row id.
     */
    @Column(name = "tipo_rilevazione_id", notNull = true)
    @SerializedName("id")
    @Expose
    public int tipo_rilevazione_id;

    @Column(name = "tipo_rilevazione")
    @Expose
    public String tipo_rilevazione;

    @Column(name = "etichetta")
    @Expose
    public String etichetta;
}
