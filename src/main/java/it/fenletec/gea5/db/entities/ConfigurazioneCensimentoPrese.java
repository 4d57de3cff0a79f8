package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import y6.a_2;
import y6.c_2;

/**
 * Rows of the "configurazioni_censimenti_prese" table; this table uses the default ActiveAndroid
 * id column, so configurazione_id is a separate unique column and does not replace it.
 */
@Table(name = "configurazioni_censimenti_prese")
public class ConfigurazioneCensimentoPrese extends Model {

    @a_2
    @Column(unique = true, notNull = true)
    @c_2("id")
    public int configurazione_id;

    @a_2
    @Column(notNull = true)
    public int ente_id;

    @a_2
    @Column(notNull = true)
    public String fornitura;

    @a_2
    @Column(notNull = true)
    public boolean attiva;

    @a_2
    @Column(notNull = true)
    public String campo_collegamento;

    @a_2
    @Column(notNull = true)
    public boolean mostra_campo_collegamento;

    @a_2
    @Column
    public boolean genera_punto_erogazione_id;
    @a_2
    @Column
    public String regola_punto_erogazione_id;
    @a_2
    @Column
    public boolean genera_punto_presa_id;
    @a_2
    @Column
    public String regola_punto_presa_id;

    /**
     * Integer rather than int, so the form reference can be null when no form is linked.
     */
    @a_2
    @Column
    public Integer punto_erogazione_form_id;

    @a_2
    @Column
    public Integer punto_presa_form_id;

    /**
     * Stored as int, not boolean, so it can hold more than two values; the shown code does not
     * restrict its range.
     */
    @a_2
    @Column(notNull = true)
    public int foto_punto_erogazione;
    @a_2
    @Column(notNull = true)
    public int foto_punto_presa;
    @a_2
    @Column(notNull = true)
    public boolean flag_fascette;
    @a_2
    @Column(notNull = true)
    public boolean flag_gps_manuale;
}
