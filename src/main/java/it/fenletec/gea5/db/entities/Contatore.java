package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import y6.a_2;

/**
 * The table's id column is named "id", while the int field called id maps to "contatore_id"; the
 * two are different columns.
 */
@Table(name = "contatore",
        id = "id")
public class Contatore extends Model {
    @a_2
    @Column(name = "contatore_id",unique = true,notNull = true)
    public int id;
    /**
     * ActiveAndroid writes this length into the schema; the value itself is not checked before
     * saving.
     */
    @a_2
    @Column(name = "codice_identificativo",length = 10)
    public String codice_identificativo;
    @a_2
    @Column(name = "numero_voci")
    public int numero_voci;
    @a_2
    @Column(name = "separatore",length = 2)
    public String separatore;
    @a_2
    @Column(name = "num_obbligo_voci")
    public int num_obbligo_voci;
    @a_2
    @Column(name = "num_obbligo_note")
    public int num_obbligo_note;
    @a_2
    @Column(name = "foto")
    public int foto;
    @a_2
    @Column(name = "nota")
    public int nota;
    @a_2
    @Column(name = "modello")
    public String modello;
    @a_2
    @Column(name = "marca")
    public String marca;
    @a_2
    @Column(name = "codice_batteria")
    public String codice_batteria;

}
