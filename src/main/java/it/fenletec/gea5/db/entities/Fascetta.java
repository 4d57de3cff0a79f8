package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The table's id column is "id"; fascetta_id is a separate unique column mapped through SerializedName("id").
 */
@Table(name = "fascette",id = "id")
public class Fascetta extends Model {

    /**
     * Values expected in tipo: "P" for presa, "E" for erogazione.
     */
    public static final String TIPO_PRESA = "P";
    public static final String TIPO_EROGAZIONE = "E";

    @SerializedName("id")
    @Expose
    @Column(unique = true,notNull = true)
    public int fascetta_id;

    @Expose
    @Column(notNull = true)
    public String codice;
    @Expose
    @Column(notNull = true)
    public String tipo;


}
