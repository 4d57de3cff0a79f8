/*
 * Models one erogazione point attached to a PuntoPresa through punto_presa_id, persisted in
 * punti_erogazione and exchanged as JSON. The two-argument constructor links it to a presa and may
 * generate its ID from the configuration. getPhotosFolderName nests its folder under the presa's
 * folder. setCampoCollegato copies one value from a Lettura chosen by the census configuration.
 * codice_utente, modificato and inviato have no @Expose and stay local.
 */
package it.fenletec.gea5.db.entities;

import app.core.AppState;
import app.core.AttributeNames;
import app.core.StringUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import it.fenletec.gea5.db.PreseDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "punti_erogazione")
public class PuntoErogazione extends Model {
    @Column(notNull = true)
    @Expose
    public String punto_presa_id;

    /**
     * Unique, so under default conflict handling a second row with the same ID fails to insert.
     */
    @Column(notNull = true, unique = true)
    @Expose
    public String punto_erogazione_id;

    @Column
    public Integer codice_utente;

    @Column
    @Expose
    public String campo_collegato;

    @Column
    @Expose
    public String posizione;

    @Column
    @Expose
    public Integer colonna;

    @Column
    @Expose
    public Integer riga;

    @Column
    @Expose
    public String note;

    @Column
    @Expose
    public Integer tipo;

    @Expose
    public List<String> photos = new ArrayList<>();

    @Column(notNull = true)
    @Expose
    public Date data_ora;

    @Column
    @Expose
    public Date data_ora_cancellazione;

    @Column(notNull = true)
    @Expose
    public boolean riapposizione;

    @Column(notNull = true)
    public boolean modificato;

    @Column(notNull = true)
    public boolean inviato;

    public PuntoErogazione() {
        super();
    }

    public PuntoErogazione(PuntoPresa presa, ConfigurazioneCensimentoPrese config) {
        super();

        // A generated ID concatenates letturista_numero with the current milliseconds, e.g. 7 and
        // 123456 give "7123456"; AppState.Letturista must be set first. Without the flag, the ID
        // stays null until assigned.
        if (config.genera_punto_erogazione_id)
            this.punto_erogazione_id = AppState.Letturista.letturista_numero + String.valueOf(System.currentTimeMillis());

        // Only punto_presa_id and inviato are set here; data_ora is NOT NULL, so callers must set
        // it before saving.
        this.punto_presa_id = presa.punto_presa_id;
        this.inviato = false;
    }

    public String getPhotosFolderName() {
        // With folder "F", presa "P1" and ID "E9" the result is "F/P1/E9"; a null ID gives
        // "F/P1/new_erogazione".
        return String.format("%s/%s/%s", AttributeNames.folder, this.punto_presa_id, this.punto_erogazione_id != null ? this.punto_erogazione_id : "new_erogazione");
    }

    // Copies into campo_collegato the value of the reading's field named by the census configuration
    public void setCampoCollegato(Lettura lettura) {
        // The reading's ente_id and fornitura select the configuration whose campo_collegamento
        // names the field to copy; with no configuration nothing is copied.
        ConfigurazioneCensimentoPrese config = PreseDAO.getConfgurazioneByEnteAndFornitura(lettura.ente_id, lettura.fornitura);
        if (config == null) {
            return;
        }
        // getFieldValue reads the value on lettura named by config.campo_collegamento.
        Object campo_collegato = StringUtils.getFieldValue(lettura, config.campo_collegamento);

        // Non-string values are turned into text, so an Integer 42 becomes "42"; a null value
        // clears campo_collegato.
        this.campo_collegato = campo_collegato != null ? campo_collegato.toString() : null;
    }

    @Override
    public String toString() {
        // Returns null when no ID has been generated or assigned.
        return punto_erogazione_id;
    }
}
