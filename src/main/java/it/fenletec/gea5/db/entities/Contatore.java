/*
 * ActiveAndroid entity for the contatore table, populated from JSON fields marked with Expose. The
 * Model's primary key column is named "id", so the field called id is stored separately under
 * contatore_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;

@Table(name = "contatore",
        id = "id")
public class Contatore extends Model {
    /**
     * The JSON key "id" lands here by field name, but the value is stored in contatore_id, not in
     * the Model's row id column.
     */
    @Expose
    @Column(name = "contatore_id",unique = true,notNull = true)
    public int id;
    /**
     * The length of 10 only goes into the column declaration, and SQLite does not enforce it.
     */
    @Expose
    @Column(name = "codice_identificativo",length = 10)
    public String codice_identificativo;
    @Expose
    @Column(name = "numero_voci")
    public int numero_voci;
    @Expose
    @Column(name = "separatore",length = 2)
    public String separatore;
    @Expose
    @Column(name = "num_obbligo_voci")
    public int num_obbligo_voci;
    @Expose
    @Column(name = "num_obbligo_note")
    public int num_obbligo_note;
    @Expose
    @Column(name = "foto")
    public int foto;
    @Expose
    @Column(name = "nota")
    public int nota;
    @Expose
    @Column(name = "modello")
    public String modello;
    @Expose
    @Column(name = "marca")
    public String marca;
    @Expose
    @Column(name = "codice_batteria")
    public String codice_batteria;

}
