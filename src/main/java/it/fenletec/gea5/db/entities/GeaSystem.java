package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import y6.a_2;

/**
 * The table's id column is "system_id", the same name as the system_id field.
 */
@Table(name = "system",id = "system_id")
public class GeaSystem  extends Model {
    @a_2
    @Column(name = "system_id",notNull = true)
    public int system_id;
    @a_2
    @Column(name = "presenze")
    public int presenze;

    /**
     * These censimento columns are stored as int, not boolean.
     */
    @a_2
    @Column
    public int censimento_prese_acqua;
    @a_2
    @Column
    public int censimento_prese_gas;
    @a_2
    @Column
    public int intervallo_aggiornamento_gps;
    @a_2
    @Column
    public String google_maps_key;


}
