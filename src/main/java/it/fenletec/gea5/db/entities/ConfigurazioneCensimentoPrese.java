/*
 * Gson-mappable ActiveAndroid entity for the configurazioni_censimenti_prese table, one row per
 * configuration record. The JSON key "id" fills configurazione_id, which is a separate unique
 * column next to the Model's own row id. The remaining fields are flags, rule strings and form
 * references stored as columns named after the fields.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "configurazioni_censimenti_prese")
public class ConfigurazioneCensimentoPrese extends Model {

    /**
     * The unique constraint means inserting a second row with the same configurazione_id fails
     * instead of creating a duplicate.
     */
    @Expose
    @Column(unique = true, notNull = true)
    @SerializedName("id")
    public int configurazione_id;

    @Expose
    @Column(notNull = true)
    public int ente_id;

    @Expose
    @Column(notNull = true)
    public String fornitura;

    @Expose
    @Column(notNull = true)
    public boolean attiva;

    @Expose
    @Column(notNull = true)
    public String campo_collegamento;

    @Expose
    @Column(notNull = true)
    public boolean mostra_campo_collegamento;

    /**
     * This primitive boolean column has no notNull, but it still reads as false when the key is
     * absent from JSON.
     */
    @Expose
    @Column
    public boolean genera_punto_erogazione_id;
    @Expose
    @Column
    public String regola_punto_erogazione_id;
    @Expose
    @Column
    public boolean genera_punto_presa_id;
    @Expose
    @Column
    public String regola_punto_presa_id;

    /**
     * The boxed Integer lets an absent form reference stay null rather than becoming 0.
     */
    @Expose
    @Column
    public Integer punto_erogazione_form_id;

    @Expose
    @Column
    public Integer punto_presa_form_id;

    @Expose
    @Column(notNull = true)
    public int foto_punto_erogazione;
    @Expose
    @Column(notNull = true)
    public int foto_punto_presa;
    @Expose
    @Column(notNull = true)
    public boolean flag_fascette;
    @Expose
    @Column(notNull = true)
    public boolean flag_gps_manuale;
}
