/*
 * ActiveAndroid entity for the diagnostica table, filled from JSON. Its rows carry code,
 * description and plain integer references to ente, appalto and contatore.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "diagnostica",
        id = "id")

public class Diagnostica extends Model {
    /**
     * The JSON key "id" is stored under diagnostica_id, which is kept unique apart from the
     * Model's "id" key column.
     */
    @Expose
    @SerializedName("id")
    @Column(name = "diagnostica_id",unique = true,notNull = true)
    public int id;
    @Expose
    @Column(name = "codice",length = 3)
    public String codice;
    @Expose
    @Column(name = "descrizione")
    public String descrizione;
    @Expose
    @Column(name = "appalto_id")
    public int appalto_id;
    @Expose
    @Column(name = "ente_id")
    public int ente_id;
    /**
     * This is a plain int column, not a Model reference, so finding the matching row takes an
     * explicit query.
     */
    @Expose
    @Column(name = "contatore_id")
    public int contatore_id;
    @Expose
    @Column(name = "voce")
    public int voce;
}
