/*
 * ActiveAndroid entity that Gson also fills: each @Expose field is read from the server's JSON
 * under its own name, except the id, and save() writes it to the column of the same name.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Sub-report of a Segnalazione (codice_segnalazione). The table id column is
 * sotto_segnalazione_id, filled from JSON "id"; A, E, G and T flag the supplies it applies to.
 */
@Table(name = "sotto_segnalazioni", id = "sotto_segnalazione_id")
public class SottoSegnalazione extends Model {

    @Column(name = "sotto_segnalazione_id", notNull = true)
    @SerializedName("id")
    @Expose
    public int sotto_segnalazione_id;

    @Column(name = "ente_id")
    @Expose
    public int ente_id;

    @Column(name = "sede_id")
    @Expose
    public int sede_id;

    @Column(name = "codice_segnalazione")
    @Expose
    public String codice_segnalazione;

    @Column(name = "codice")
    @Expose
    public String codice;

    @Column(name = "descrizione")
    @Expose
    public String descrizione;

    @Column(name = "flag_nota")
    @Expose
    public int flag_nota;

    @Column(name = "flag_nota_extra")
    @Expose
    public int flag_nota_extra;

    /**
     * Unlike the other flags, which are ints, this one is text, so the server's value is stored
     * without conversion.
     */
    @Column(name = "flag_restituzione")
    @Expose
    public String flag_restituzione;

    @Column(name = "A")
    @Expose
    public int A;

    @Column(name = "E")
    @Expose
    public int E;

    @Column(name = "G")
    @Expose
    public int G;

    @Column(name = "T")
    @Expose
    public int T;
}
