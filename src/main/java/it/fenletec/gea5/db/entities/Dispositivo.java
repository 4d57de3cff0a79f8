/*
 * ActiveAndroid entity for the dispositivi table, holding one record of device settings read from
 * JSON fields marked with Expose. Most fields name their column explicitly. The
 * oauth2_client_secret and oauth2_client_id columns take their field names, and the table's key
 * column is declared as dispositivo_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "dispositivi",id = "dispositivo_id")

public class Dispositivo extends Model {
    /**
     * The Column name matches the table's declared id column, dispositivo_id.
     */
    @Column(name = "dispositivo_id",notNull = true)
    @Expose
    public int dispositivo_id;
    /**
     * Stored as an int rather than a boolean, so callers compare it numerically.
     */
    @Column(name = "attivo")
    @Expose
    public int attivo;
    @Column(name = "azienda_desc")
    @Expose
    public String azienda_desc;
    @Column(name = "sede_desc")
    @Expose
    public String sede_desc;
    @Column(name = "note")
    @Expose
    public String note;
    @Column(name = "vpn")
    @Expose
    public int vpn;
    @Column(name = "azienda_id")
    @Expose
    public int azienda_id;
    @Column(name = "ftp_server")
    @Expose
    public String ftp_server;
    @Column(name = "sede_id")
    @Expose
    public int sede_id;
    @Column(name = "activation_server")
    @Expose
    public String activation_server;
    @Column(name = "rest_server")
    @Expose
    public String rest_server;
    @Column(name = "uid")
    @Expose
    public String uid;
    @Column(name = "pin_sblocco")
    @Expose
    public String pin_sblocco;
    @Column(name = "update_server")
    @Expose
    public String update_server;
    /**
     * Both oauth2 fields carry SerializedName with their own column names, unlike the surrounding fields.
     */
    @SerializedName("oauth2_flag")
    @Column(name = "oauth2_flag")
    @Expose
    public int oauth2_flag;
    @SerializedName("oauth2_client")
    @Expose
    @Column(name = "oauth2_client")
    public String oauth2_client;
    /**
     * Without a name attribute, ActiveAndroid names this column after the field.
     */
    @Expose
    @Column
    public String oauth2_client_secret;
    @Expose
    @Column
    public String oauth2_client_id;

    /**
     * Exposed like the others, so Gson reads it from JSON when Expose filtering is on.
     */
    @Expose
    @Column(name = "crash_report_server")
   public String crash_report_server;


}
