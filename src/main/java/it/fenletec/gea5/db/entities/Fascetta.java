package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import y6.a_2;
import y6.c_2;

/**
 * The table's id column is "id"; fascetta_id is a separate unique column mapped through c_2("id").
 */
@Table(name = "fascette",id = "id")
public class Fascetta extends Model {

    /**
     * Values expected in tipo: "P" for presa, "E" for erogazione.
     */
    public static final String TIPO_PRESA = "P";
    public static final String TIPO_EROGAZIONE = "E";

    @c_2("id")
    @a_2
    @Column(unique = true,notNull = true)
    public int fascetta_id;

    @a_2
    @Column(notNull = true)
    public String codice;
    @a_2
    @Column(notNull = true)
    public String tipo;


}
