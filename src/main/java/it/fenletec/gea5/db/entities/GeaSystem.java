/*
 * ActiveAndroid entity for the system table, holding integer settings and a key string read from
 * JSON. Columns without a name attribute take their field names.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;

@Table(name = "system",id = "system_id")
public class GeaSystem  extends Model {
    @Expose
    @Column(name = "system_id",notNull = true)
    public int system_id;
    @Expose
    @Column(name = "presenze")
    public int presenze;

    /**
     * These int settings have no notNull constraint, so a missing JSON key leaves 0.
     */
    @Expose
    @Column
    public int censimento_prese_acqua;
    @Expose
    @Column
    public int censimento_prese_gas;
    @Expose
    @Column
    public int intervallo_aggiornamento_gps;
    @Expose
    @Column
    public String google_maps_key;


}
