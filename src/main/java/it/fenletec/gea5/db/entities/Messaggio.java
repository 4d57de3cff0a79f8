/*
 * Stores a message with title, content and timestamp in messaggi; flag_letto travels in JSON,
 * while flag_inviato has no @Expose and stays local.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.util.Date;

@Table(id = "id", name = "messaggi")
public class Messaggio extends Model {

    @Column(name = "id", notNull = true)
    @Expose
    public int id;

    @Column(name = "titolo", notNull = true)
    @Expose
    public String titolo;

    @Column(name = "contenuto", notNull = true)
    @Expose
    public String contenuto;

    @Column(name = "data_ora", notNull = true)
    @Expose
    public Date data_ora;

    @Column(name = "flag_letto", notNull = true)
    @Expose
    public boolean flag_letto;

    @Column(name = "flag_inviato", notNull = true)
    public boolean flag_inviato;

}
