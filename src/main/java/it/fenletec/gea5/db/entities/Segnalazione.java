/*
 * Defines one segnalazione entry in segnalazioni, identified by segnalazione_id taken from the
 * JSON id. It carries a short code, a description, an ordine value and a long set of integer
 * flags. Every field is exposed under its own name except the id. Because the flags are ints, code
 * reading them compares numbers rather than booleans.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "segnalazioni", id = "segnalazione_id")
public class Segnalazione extends Model {

    /**
     * The incoming JSON id fills segnalazione_id rather than ActiveAndroid's own row id.
     */
    @Column(name = "segnalazione_id", notNull = true)
    @SerializedName("id")
    @Expose
    public int segnalazione_id;

    @Column(name = "ente_id")
    @Expose
    public int ente_id;

    @Column(name = "sede_id")
    @Expose
    public int sede_id;

    /**
     * codice and descrizione are NOT NULL and declared at 5 and 100 characters; SQLite does not
     * enforce those lengths, only the NOT NULL.
     */
    @Column(length = 5, name = "codice", notNull = true)
    @Expose
    public String codice;

    @Column(length = 100, name = "descrizione", notNull = true)
    @Expose
    public String descrizione;

    /**
     * The flag_ columns are ints, so each can hold any integer, not only 0 and 1; a flag missing
     * from the JSON deserializes to 0.
     */
    @Column(name = "flag_N")
    @Expose
    public int flag_N;

    @Column(name = "flag_P")
    @Expose
    public int flag_P;

    @Column(name = "flag_A")
    @Expose
    public int flag_A;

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

    @Column(name = "flag_cartolina")
    @Expose
    public int flag_cartolina;

    @Column(name = "flag_localita")
    @Expose
    public int flag_localita;

    @Column(name = "flag_lettura")
    @Expose
    public int flag_lettura;

    @Column(name = "flag_autolettura")
    @Expose
    public int flag_autolettura;

    @Column(name = "flag_cifre")
    @Expose
    public int flag_cifre;

    @Column(name = "flag_accnolet")
    @Expose
    public int flag_accnolet;

    @Column(name = "flag_indirizzo")
    @Expose
    public int flag_indirizzo;

    @Column(name = "flag_causa")
    @Expose
    public int flag_causa;

    @Column(name = "flag_foto")
    @Expose
    public int flag_foto;

    @Column(name = "flag_firma")
    @Expose
    public int flag_firma;

    @Column(name = "flag_nota")
    @Expose
    public int flag_nota;

    @Column(name = "flag_chiusura")
    @Expose
    public int flag_chiusura;

    @Column(name = "flag_civico")
    @Expose
    public int flag_civico;

    @Column(name = "flag_locazione")
    @Expose
    public int flag_locazione;

    @Column(name = "flag_matricola")
    @Expose
    public int flag_matricola;

    @Column(name = "flag_ignora_chiuso")
    @Expose
    public int flag_ignora_chiuso;

    @Column(name = "flag_ignora_censimenti")
    @Expose
    public int flag_ignora_censimenti;

    @Column(name = "flag_sottosegnalazione_opzionale")
    @Expose
    public int flag_sottosegnalazione_opzionale;

    @Column(name = "flag_non_trovato")
    @Expose
    public int flag_non_trovato;

    @Column(name = "flag_no_autolettura")
    @Expose
    public int flag_no_autolettura;

    /**
     * Unlike the other flags, flag_consumo is a String, so it is compared as text and may be null.
     */
    @Column(name = "flag_consumo")
    @Expose
    public String flag_consumo;

    @Column(name = "flag_usa_con_fv")
    @Expose
    public int flag_usa_con_fv;

    @Column(name = "flag_obbligo_lettura_con_fv")
    @Expose
    public int flag_obbligo_lettura_con_fv;

    @Column(name = "flag_non_lettura")
    @Expose
    public int flag_non_lettura;

    @Column(name = "flag_ubicazione")
    @Expose
    public int flag_ubicazione;

    /**
     * ordine is a plain int column, so a missing value becomes 0 and ties are possible.
     */
    @Column(name = "ordine")
    @Expose
    public int ordine;

    @Column(name = "flag_mancata_sostituzione")
    @Expose
    public int flag_mancata_sostituzione;

    @Column(name = "flag_lettura_facoltativa_609")
    @Expose
    public int flag_lettura_facoltativa_609;

    /**
     * Free text that may be null, since the column has no NOT NULL constraint.
     */
    @Column(name = "print_label")
    @Expose
    public String print_label;

    /**
     * Another integer flag despite lacking the flag_ prefix; absent in JSON, it stays 0.
     */
    @Column(name = "lettura_a_zero")
    @Expose
    public int lettura_a_zero;

}
