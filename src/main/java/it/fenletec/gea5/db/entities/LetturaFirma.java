/*
 * Records one signature file for a reading, linked by lettura_id and located through nome_file and
 * percorso_file.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "letture_firme", id = "firma_id")
public class LetturaFirma extends Model {

    /* ID automatico */

    @Column(name = "lettura_id", notNull = true)
    public int lettura_id; 

    @Column(name = "nome_file", length = 100)
    public String nome_file;

    @Column(name = "percorso_file", length = 255)
    public String percorso_file;

    /**
     * Builds three "name= value" lines, e.g. lettura_id 5 starts with "lettura_id= 5\n"; null
     * strings print as "null".
     */
    public String toString() {
        String ret = "";

        ret += "lettura_id= " + this.lettura_id + "\n"; 
        ret += "nome_file= " + this.nome_file + "\n";
        ret += "percorso_file= " + this.percorso_file + "\n";

        return ret;
    }
}
