/*
 * Defines an ActiveAndroid entity mapped to table sniffer with primary key column id; each field
 * is a column, and @Expose marks it for Gson serialization. inviato stays 0 until
 * SnifferDAO.setSent sets it to 1 together with data_invio. isLimitReached compares the number of
 * unsent rows with a configured cap.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import app.core.AppState;

import java.util.Date;

@Table(name = "sniffer", id = "id")
public class Sniffer extends Model {

    @Column(name = "matricola_radio") @Expose
    public String matricola_radio;

    @Column(name = "man") @Expose
    public String man;

    @Column(name = "radio")@Expose
    public String radio;

    @Column(name = "numero_terminale")@Expose
    public String numero_terminale;

    @Column(name = "data_ora_rilevazione")@Expose
    public String data_ora_rilevazione;

    @Column(name = "raw_message")@Expose
    public String raw_message;

    //variabile di controllo 0 => da spedire, 1 => spedito.
    @Column(name = "inviato") @Expose
    public int inviato;

    /**
     * setSent writes raw milliseconds into this column, and deleteOldMessages compares it as
     * milliseconds.
     */
    @Column(name = "data_invio")@Expose
    public Date data_invio;


    // default constructor
    public Sniffer() {
        super();
    }

    public static boolean isLimitReached(){
        // Returns true once the unsent count reaches the cap; with a cap of 500, exactly 500
        // unsent rows already give true.
        return new Select().from(Sniffer.class).where("inviato = 0").count()>=AppState.FirebaseSettings.getMaxNotSentSniffer();
    }

}
