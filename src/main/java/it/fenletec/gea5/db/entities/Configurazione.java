/*
 * Maps one row of the configurazioni table, holding ente_id, appalto_id, sede_id and
 * lavorazione_id values alongside stored settings such as config_xml and the two print_label
 * strings. Every column is named explicitly after its field. Only configurazione_id is declared
 * NOT NULL, and no field uses @SerializedName.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;

@Table(name ="configurazioni", id = "configurazione_id")
public class Configurazione extends Model {
	/**
	 * The other int columns allow SQL null, but as primitives they hold 0 whenever they are never
	 * set.
	 */
	@Column(name="configurazione_id", notNull=true)
    @Expose
	public int configurazione_id;
	
	@Column(name="ente_id")
    @Expose
	public int ente_id;
	
	@Column(name="fornitura")
    @Expose
	public String fornitura;
	
	@Column(name="periodicita")
    @Expose
	public String periodicita;
	
	@Column(name="appalto_id")
    @Expose
	public int appalto_id;
	
	@Column(name="config_xml")
    @Expose
	public String config_xml;

    @Column(name="flag_correttore")
    @Expose
    public int flag_correttore;
	
	@Column(name="print_label")
    @Expose
	public String print_label;
	
	@Column(name="print_label_close")
    @Expose
	public String print_label_close;
    
    @Column(name="sede_id")
    @Expose
    public int sede_id;

    @Column(name="lavorazione_id")
    @Expose
    public int lavorazione_id;

    @Column(name="indice_file")
    @Expose
    public int indice_file;

    @Column(name="modalita_preavviso")
    @Expose
    public int modalita_preavviso;

    @Column(name="stato_contatore")
    @Expose
    public String stato_contatore;
 	
}
