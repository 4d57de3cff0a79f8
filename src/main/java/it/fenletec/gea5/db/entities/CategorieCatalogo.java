/*
 * Maps one categorie_cataloghi row between JSON and the ActiveAndroid table of that name. id is
 * the only NOT NULL column, and no field is renamed with @SerializedName.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;

@Table(name ="categorie_cataloghi", id = "id")
public class CategorieCatalogo extends Model {
	@Column(name = "id", notNull=true )
	@Expose
	public int id;
	
	@Column(name="ente_id", notNull=false)
	@Expose
	public int ente_id;
	
	@Column(name="codice", length=20, notNull=false)
	@Expose
	public String codice;
	
	@Column(name="descrizione", length=100, notNull=false)
	@Expose
	public String descrizione;
}
