/*
 * ActiveAndroid entity for the lavorazione table, with lavorazione_id as its key column. Gson
 * fills it from JSON, with the key "ente" going to lavorazione_ente. toString renders every field
 * for inspection.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "lavorazione",id = "lavorazione_id")
public class Lavorazione extends Model {

    @Expose
    @Column(name = "lavorazione_id")
    public int lavorazione_id;
    @Expose
    @SerializedName("ente")
    @Column(name = "lavorazione_ente",notNull = true)
    public int lavorazione_ente;

    @Expose
    @Column(name = "lavorazione_progressivo",notNull = true)
    public int lavorazione_progressivo;

    @Expose
    @Column(name = "lavorazione_sede_id",notNull = true)
    public int lavorazione_sede_id;

    @Expose
    @Column(name = "lavorazione_nome",length = 50)
    public String lavorazione_nome;

    /**
     * The output is one "name= value" line per field, each ending in a newline. Example: id 3,
     * ente 7, progressivo 1, sede 2 and a null name give five lines, the last being
     * "lavorazione_nome= null".
     */
    @Override
    public String toString() {
        String result="";
        result+="lavorazione_id= "+lavorazione_id+"\n";
        result+="lavorazione_ente= "+lavorazione_ente+"\n";
        result+="lavorazione_progressivo= "+lavorazione_progressivo+"\n";
        result+="lavorazione_sede_id= "+lavorazione_sede_id+"\n";
        result+="lavorazione_nome= "+lavorazione_nome+"\n";

        return result;
    }
}
