/*
 * ActiveAndroid entity for the ente table, with a key column named ente_id. Its two accessors run
 * ActiveAndroid getMany queries that return the Catalogo or Locazione rows whose ente_id column
 * equals this Model's id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "ente",id = "ente_id")
public class Ente extends Model {
    @Expose
    @Column(name = "ente_id",notNull = true)
    public int ente_id;

    /**
     * JSON supplies this value under "ente_nome", and it is stored in the ente_descrizione column.
     */
    @Expose
    @Column(length = 30,name = "ente_descrizione")
    @SerializedName("ente_nome")
    public String ente_descrizione;


    /**
     * Each call runs a fresh query, and no result is cached, so repeated calls hit the database
     * again.
     */
    public List<Catalogo> getCatalogo() {
        return getMany(Catalogo.class, "ente_id");
    }
    public List<Locazione> getLocazioni() {
        return getMany(Locazione.class, "ente_id");
    }


}
