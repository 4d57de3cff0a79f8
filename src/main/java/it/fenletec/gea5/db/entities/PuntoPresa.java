/*
 * Models one presa point in punti_presa that carries its PuntoErogazione children in JSON under
 * punti_erogazione. That list and photos have no @Column, so they exist only in memory and in
 * payloads. The configuration constructor copies ente_id and fornitura and may generate the ID.
 * getPhotosFolderName gives the parent folder of the erogazione folders. modificato and inviato
 * are local-only.
 */
package it.fenletec.gea5.db.entities;

import app.core.AppState;
import app.core.AttributeNames;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "punti_presa")
public class PuntoPresa extends Model {
    @Column(notNull = true)
    @Expose
    public int ente_id;

    @Column(notNull = true)
    @Expose
    public String fornitura;

    /**
     * Unique, and PuntoErogazione rows point back to the presa through this same string.
     */
    @Column(notNull = true, unique = true)
    @Expose
    public String punto_presa_id;

    @Column(notNull = true)
    @Expose
    public double latitudine;

    @Column(notNull = true)
    @Expose
    public double longitudine;

    /**
     * The gps_ columns are NOT NULL doubles, so unset values are saved as 0.0 rather than
     * rejected.
     */
    @Column(notNull = true)
    @Expose
    public double gps_latitudine;

    @Column(notNull = true)
    @Expose
    public double gps_longitudine;

    @Column(notNull = true)
    @Expose
    public double gps_altitudine;

    @Column(notNull = true)
    @Expose
    public double gps_accuratezza;

    @Expose
    @SerializedName("punti_erogazione")
    public List<PuntoErogazione> puntiErogazione = new ArrayList<>();

    @Expose
    public List<String> photos = new ArrayList<>();

    @Column
    @Expose
    public String note;

    @Column
    @Expose
    public Date data_ora_cancellazione;

    @Column(notNull = true)
    @Expose
    public boolean riapposizione;

    /**
     * NOT NULL, and the constructor leaves it null, so it must be filled before saving.
     */
    @Column(notNull = true)
    @Expose
    public Date data_ora;

    @Column(notNull = true)
    public boolean modificato;

    @Column
    @Expose
    public boolean dielettrico;

    @Column
    @Expose
    public Integer catalogo_id;

    @Column
    @Expose
    public String dispositivo;

    @Column(notNull = true)
    public boolean inviato;

    public PuntoPresa() {
        super();
    }

    public PuntoPresa(ConfigurazioneCensimentoPrese config) {
        super();

        // Uses the same scheme as PuntoErogazione, letturista_numero followed by the current
        // milliseconds, e.g. 12 and 5000 give "125000"; AppState.Letturista must already be set.
        if (config.genera_punto_presa_id)
            this.punto_presa_id = AppState.Letturista.letturista_numero + String.valueOf(System.currentTimeMillis());

        this.ente_id = config.ente_id;
        this.fornitura = config.fornitura;
        this.dielettrico = false;
        this.inviato = false;
    }

    public String getPhotosFolderName() {
        // With folder "F" and ID "P1" the result is "F/P1", the parent of each "F/P1/<erogazione>"
        // folder; a null ID uses the placeholder segment "/new_presa".
        return String.format("%s/%s", AttributeNames.folder, this.punto_presa_id != null ? this.punto_presa_id : "/new_presa");
    }
}
