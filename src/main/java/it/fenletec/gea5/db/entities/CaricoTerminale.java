/*
 * Maps one caricoterminali record between a JSON payload and the ActiveAndroid table
 * caricoterminali. Every JSON key carries the caricoterminali_ prefix through @SerializedName.
 * toString gives a short id-and-description label.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

@Table(name="caricoterminali", id = "id")
public class CaricoTerminale extends Model {

    /**
     * The table's own id column is already named id, so this field is stored under carico_id to
     * avoid a second column with that name. The column is also UNIQUE, so saving two rows with the
     * same value breaks the constraint.
     */
    @Column(name = "carico_id", notNull=true, unique = true)
    @SerializedName("caricoterminali_id") @Expose
    public int id;

    @Column
    @SerializedName("caricoterminali_descrizione") @Expose
    public String descrizione;

    @Column
    @SerializedName("caricoterminali_nota") @Expose
    public String nota;

    @Column(notNull=true)
    @SerializedName("caricoterminali_terminale") @Expose
    public int terminale;

    @Column(notNull=true)
    @SerializedName("caricoterminali_lavorazione_id") @Expose
    public int lavorazione_id;

    @Column
    @SerializedName("caricoterminali_data_in") @Expose
    public String data_in;

    @Column
    @SerializedName("caricoterminali_data_out") @Expose
    public String data_out;

    @Column
    @SerializedName("caricoterminali_data_ora_appuntamento") @Expose
    public Date data_ora_appuntamento;

    @Column
    @SerializedName("caricoterminali_fascia_oraria") @Expose
    public String fascia_oraria;

    @Override
    public String toString() {
        // Formats as "<id> - <descrizione>", so 12 and "Nord" give "12 - Nord". A null descrizione
        // prints as "null".
        return String.format("%d - %s", id, descrizione);
    }
}
