/*
 * ActiveAndroid model for table attivita, whose id column is activity_id; each column field is
 * also exposed to Gson so it is read from and written to JSON under its own name. toString prints
 * name, type, value and activity number.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;

@Table(id = "activity_id", name = "attivita")
public class ActivityEntity extends Model {
	
	/**
	 * As a primitive, act_required reads as false when JSON leaves it out.
	 */
	@Expose
	@Column(name = "act_required")
	public boolean act_required;
	
	@Expose
	@Column(name = "act_name", length=100)
	public String act_name;
	
	@Expose
	@Column(name = "act_description", length=400)
	public String act_description;
	
	@Expose
	@Column(name = "act_type", length=100)
	public String act_type;
	
	@Expose
	@Column(name = "act_value", length=100)
	public String act_value;
	
	@Expose
	@Column(name = "sequence")
	public int sequence;
	
	@Expose
	@Column(name = "progressive")
	public int progressive;
	
	@Expose
	@Column(name = "office_id")
	public int office_id;
	
	@Expose
	@Column(name = "entity_id")
	public int entity_id;
	
	@Expose
	@Column(name = "reading_id")
	public int reading_id;
	
	@Expose
	@Column(name = "activity_number")
	public int activity_number;
	
	
	
	
	@Override
	public String toString() {
		return "Name: " + act_name + " Type: " + act_type + " Value: " + act_value + " Number: " + activity_number;
	}
	
}
