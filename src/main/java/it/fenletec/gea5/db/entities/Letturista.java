/*
 * Describes one device and operator in letturisti and mirrors it to JSON, with four fields renamed
 * through @SerializedName. Its letturista_numero is the prefix that PuntoPresa and PuntoErogazione
 * read from AppState.Letturista when they generate IDs.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "letturisti", id = "dispositivo_id")
public class Letturista extends Model {

    @Column(name = "dispositivo_id", notNull = true)
    @Expose
    public int dispositivo_id;

    @Column(name = "letturista_numero")
    @Expose
    public int letturista_numero;

    @Column(name = "letturista_nome")
    @Expose
    public String letturista_nome;

    @Column(name = "letturista_telefono")
    @Expose
    public int letturista_telefono;

    /**
     * With no name given, ActiveAndroid names the column after the field, here letturista_id;
     * fcm_token and pin_sblocco are named the same way.
     */
    @Column(notNull = true)
    @Expose
    public int letturista_id;

    /**
     * Stored as letturista_matricola but exchanged in JSON as matricola.
     */
    @Column(name = "letturista_matricola")
    @Expose
    @SerializedName("matricola")
    public int letturista_matricola;

    /**
     * sede_id, attivo and fine_lavorazione use letturista_-prefixed JSON keys while their columns
     * are unprefixed.
     */
    @Column(name = "sede_id")
    @Expose
    @SerializedName("letturista_sede_id")
    public int sede_id;

    @Column(name = "attivo")
    @Expose
    @SerializedName("letturista_attivo")
    public int attivo;

    @Column
    @Expose
    public String fcm_token;

    @Column(name = "app_version_code")
    @Expose
    public int app_version_code;

    @Column(name = "fine_lavorazione")
    @Expose
    @SerializedName("letturista_fine_lavorazione")
    public int fine_lavorazione;

    @Column
    @Expose
    public String pin_sblocco;

    @Column(name = "tracker")
    @Expose
    public int tracker;

    @Column(name = "kiosk_mode")
    @Expose
    public int kiosk_mode;

}
