/*
 * Holds one stock item in magazzino; the JSON id maps to the unique magazzino_id, and every text
 * field is NOT NULL, so note must be at least an empty string before saving.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

@Table(id = "id", name = "magazzino")
public class Magazzino extends Model {
    /**
     * Exact lowercase literals, so any equals comparison against them is case-sensitive.
     */
    public static final String ARTICOLO_CONTATORE = "contatore";

    public static final String STATO_INSTALLATO = "installato";

    /**
     * Unique, so under the default conflict handling a second row with the same magazzino_id fails
     * to insert.
     */
    @Column(notNull = true, unique = true)
    @Expose
    @SerializedName("id")
    public int magazzino_id;

    @Column(notNull = true)
    @Expose
    public String descrizione;

    @Column(notNull = true)
    @Expose
    public String matricola;

    @Column(notNull = true)
    @Expose
    public String articolo;

    @Column(notNull = true)
    @Expose
    public String stato;

    @Column(notNull = true)
    @Expose
    public String note;

    @Column
    @Expose
    public Date data_in;

    @Column
    @Expose
    public Date data_out;
}
