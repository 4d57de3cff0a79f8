/*
 * Stores one photo file of a reading in letture_foto, with indice_foto as an index and inviato as
 * an integer flag; toString dumps every field for logging.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "letture_foto", id = "foto_id")
public class LetturaFoto extends Model {

    /* ID automatico */

    @Column(name = "foto_id", notNull = true)
    public long foto_id;

    @Column(name = "lettura_id", notNull = true)
    public int lettura_id; 

    @Column(name = "indice_foto")
    public int indice_foto;

    @Column(name = "nome_file", length = 100)
    public String nome_file;

    @Column(name = "percorso_file", length = 255)
    public String percorso_file;

    @Column(name = "inviato", notNull = true)
    public int inviato;

    /**
     * Emits one "name= value" line per field in declaration order, e.g. foto_id 3 and indice_foto
     * 1 give "foto_id= 3\n" followed by the lettura_id line and then "indice_foto= 1\n"; a null
     * file name prints "null".
     */
    public String toString() {
        String ret = "";

        ret += "foto_id= " + this.foto_id + "\n";
        ret += "lettura_id= " + this.lettura_id + "\n"; 
        ret += "indice_foto= " + this.indice_foto + "\n";
        ret += "nome_file= " + this.nome_file + "\n";
        ret += "percorso_file= " + this.percorso_file + "\n";
        ret += "inviato= " + this.inviato + "\n";

        return ret;
    }
}
