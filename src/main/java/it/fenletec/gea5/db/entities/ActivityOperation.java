/*
 * ActiveAndroid model for table operazione with id column 'id'; Gson maps each column field to the
 * Italian JSON key in its SerializedName, for example codice to code. code and description are
 * declared not null, with lengths 5 and 100.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

@Table(name = "operazione", id = "id")
public class ActivityOperation extends Model {
	
	@Expose
	public int id;
	
	/**
	 * SerializedName gives the alternative field name accepted for each column.
	 */
	@Column(name = "operation_id")
	@Expose
	@SerializedName("operazione_id")
	public int operation_id;
	
	@Column(name = "code", notNull = true, length=5)
	@Expose
	@SerializedName("codice")
	public String code;
	
	@Column(name = "description", notNull = true, length=100)
	@Expose
	@SerializedName("descrizione")
	public String description;
	
	@Column(name = "ordine")
	@Expose
	@SerializedName("ordine")
	public int order_field;
	
	@Column(name = "office_id")
	@Expose
	@SerializedName("sede_id")
	public int office_id;
	
	@Column(name = "entity_id")
	@Expose
	@SerializedName("ente_id")
	public int entity_id;

}
