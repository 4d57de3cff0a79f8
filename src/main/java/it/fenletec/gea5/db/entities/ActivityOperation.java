package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import y6.AltName;
import y6.DbField;

/**
 * The table's primary key column is "id"; the public id field has no Column annotation and is
 * separate from it.
 */
@Table(name = "operazione", id = "id")
public class ActivityOperation extends Model {
	
	@DbField
	public int id;
	
	/**
	 * AltName gives the alternative field name accepted for each column.
	 */
	@Column(name = "operation_id")
	@DbField
	@AltName("operazione_id")
	public int operation_id;
	
	@Column(name = "code", notNull = true, length=5)
	@DbField
	@AltName("codice")
	public String code;
	
	@Column(name = "description", notNull = true, length=100)
	@DbField
	@AltName("descrizione")
	public String description;
	
	@Column(name = "ordine")
	@DbField
	@AltName("ordine")
	public int order_field;
	
	@Column(name = "office_id")
	@DbField
	@AltName("sede_id")
	public int office_id;
	
	@Column(name = "entity_id")
	@DbField
	@AltName("ente_id")
	public int entity_id;

}
