/*
 * Holds a consumable stock entry in magazzino_consumabili, keyed by a unique magazzino_id taken
 * from JSON id, with total and remaining quantities as ints.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "magazzino_consumabili")
public class MagazzinoConsumabili extends Model {

    @Column(notNull = true, unique = true)
    @SerializedName("id")
    @Expose
    public int magazzino_id;

    @Column(notNull = true)
    @Expose
    public String articolo;

    @Column(notNull = true)
    @Expose
    public int quantita;

    @Column(notNull = true)
    @Expose
    public int quantita_residua;

    @Column(notNull = true)
    @Expose
    public int ente_id;

    /**
     * Returns articolo, so any text rendering shows the article name, or null when it is unset.
     */
    public String toString() {
        return articolo;
    }
}
