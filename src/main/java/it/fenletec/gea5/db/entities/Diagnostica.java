package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import y6.a_2;
import y6.c_2;

/**
 * The Java field id is stored as "diagnostica_id"; the table's own key column keeps the name "id".
 */
@Table(name = "diagnostica",
        id = "id")

public class Diagnostica extends Model {
    @a_2
    @c_2("id")
    @Column(name = "diagnostica_id",unique = true,notNull = true)
    public int id;
    /**
     * A length of 3 is declared on the column only; the shown code never trims or checks codice.
     */
    @a_2
    @Column(name = "codice",length = 3)
    public String codice;
    @a_2
    @Column(name = "descrizione")
    public String descrizione;
    @a_2
    @Column(name = "appalto_id")
    public int appalto_id;
    @a_2
    @Column(name = "ente_id")
    public int ente_id;
    @a_2
    @Column(name = "contatore_id")
    public int contatore_id;
    @a_2
    @Column(name = "voce")
    public int voce;
}
