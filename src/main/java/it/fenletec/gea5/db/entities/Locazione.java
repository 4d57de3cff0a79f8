/*
 * Keeps one location entry in locazioni, mapping the JSON keys id and sottende onto locazione_id
 * and acc_implicata.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "locazioni", id = "locazione_id")
public class Locazione extends Model {

    /**
     * The incoming JSON id fills this field, not ActiveAndroid's own row id.
     */
    @Column(name = "locazione_id")
    @Expose
    @SerializedName("id")
    public int locazione_id;

    @Column(name = "ente_id")
    @Expose
    public int ente_id;

    @Column(name = "id_web")
    @Expose
    public int id_web;

    @Column(length = 50, name = "descrizione")
    @Expose
    public String descrizione;

    @Column(length = 10, name = "codice")
    @Expose
    public String codice;

    @Column(length = 1, name = "posizione")
    @Expose
    public String posizione;

    /**
     * The column is acc_implicata, but the payload key is sottende.
     */
    @Column(name = "acc_implicata")
    @Expose
    @SerializedName("sottende")
    public String acc_implicata;

    /**
     * No name is given, so the column is called flag_descrizione_ubicazione.
     */
    @Column
    @Expose
    public int flag_descrizione_ubicazione;

}
