/*
 * Stores one chiave/valore pair for a radio identified by matricola_radio and fabbricante, linked
 * to a reading through lettura_id, in radio_dati; uuid, the timestamp and inviato are NOT NULL.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(id = "id", name = "radio_dati")
public class RadioDato extends Model {
    @Column(name = "ente_id")
    @Expose
    public int ente_id;

    @Column(name = "uuid", notNull = true)
    @Expose
    public String uuid;

    @Column(name = "lettura_id")
    @Expose
    public int lettura_id;

    @Column(name = "matricola_radio", notNull = true)
    @Expose
    public String matricola_radio;

    @Column(name = "descrizione")
    @Expose
    public String descrizione;

    @Column(name = "fabbricante", notNull = true)
    @Expose
    public String fabbricante;

    @Column(name = "chiave")
    @Expose
    public String chiave;

    @Column(name = "valore")
    @Expose
    public String valore;

    /**
     * The timestamp is kept as text, so its format is whatever the writer supplies.
     */
    @Column(name = "dataora_rilevazione", notNull = true)
    @Expose
    public String dataora_rilevazione;

    /**
     * An integer flag rather than a boolean, and exposed to JSON, unlike the boolean inviato of
     * the census entities.
     */
    @Column(name = "inviato", notNull = true)
    @Expose
    public int inviato;

}
