/*
 * Maps one catalogo entry between JSON and the ActiveAndroid table cataloghi, naming each column
 * explicitly after its field. The JSON key id fills catalogo_id, and that is the only column
 * declared NOT NULL.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name ="cataloghi", id = "catalogo_id")
public class Catalogo extends Model {
	@Column(name = "catalogo_id", notNull=true )
	@SerializedName("id") @Expose
	public int catalogo_id;
	
	@Column(name="ente_id", notNull=false)
	@Expose
	public int ente_id;
	
	@Column(name="nome_campo", length=50, notNull=false)
	@Expose
	public String nome_campo;

	@Column(name="categoria_id", notNull=false)
	@Expose
	public int categoria_id;
	
	@Column(name="descrizione", length=100, notNull=false)
	@Expose
	public String descrizione;
	
	@Column(name="codice", length=20, notNull=false)
	@Expose
	public String codice;
	
	@Column(name="sinonimi", notNull=false)
	@Expose
	public String sinonimi;
	
	/**
	 * Shows only descrizione, so two entries with the same description print alike, and a null
	 * descrizione makes this return null rather than a string.
	 */
	@Override
	public String toString() {
		return descrizione;
	}
}
