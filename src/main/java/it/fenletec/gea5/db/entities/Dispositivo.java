package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import y6.a_2;
import y6.c_2;

/**
 * The table's id column and the dispositivo_id field share the name "dispositivo_id"; keep both
 * names matched if either is renamed.
 */
@Table(name = "dispositivi",id = "dispositivo_id")

public class Dispositivo extends Model {
    /**
     * Unlike other entities, dispositivo_id has no unique flag.
     */
    @Column(name = "dispositivo_id",notNull = true)
    @a_2
    public int dispositivo_id;
    @Column(name = "attivo")
    @a_2
    public int attivo;
    @Column(name = "azienda_desc")
    @a_2
    public String azienda_desc;
    @Column(name = "sede_desc")
    @a_2
    public String sede_desc;
    @Column(name = "note")
    @a_2
    public String note;
    @Column(name = "vpn")
    @a_2
    public int vpn;
    @Column(name = "azienda_id")
    @a_2
    public int azienda_id;
    @Column(name = "ftp_server")
    @a_2
    public String ftp_server;
    @Column(name = "sede_id")
    @a_2
    public int sede_id;
    @Column(name = "activation_server")
    @a_2
    public String activation_server;
    @Column(name = "rest_server")
    @a_2
    public String rest_server;
    @Column(name = "uid")
    @a_2
    public String uid;
    @Column(name = "pin_sblocco")
    @a_2
    public String pin_sblocco;
    @Column(name = "update_server")
    @a_2
    public String update_server;
    /**
     * Both oauth2 fields carry c_2 with their own column names, unlike the surrounding fields.
     */
    @c_2("oauth2_flag")
    @Column(name = "oauth2_flag")
    @a_2
    public int oauth2_flag;
    @c_2("oauth2_client")
    @a_2
    @Column(name = "oauth2_client")
    public String oauth2_client;
    /**
     * These two columns have no explicit name, so ActiveAndroid uses the field name as the column
     * name.
     */
    @a_2
    @Column
    public String oauth2_client_secret;
    @a_2
    @Column
    public String oauth2_client_id;

    @a_2
    @Column(name = "crash_report_server")
   public String crash_report_server;


}
