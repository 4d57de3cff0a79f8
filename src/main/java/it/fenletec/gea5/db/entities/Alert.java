/*
 * ActiveAndroid model for alert rows, where the JSON key id lands in alert_id and the constants
 * give daily, weekly and monthly values for periodicita.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

@Table(name = "alert")
public class Alert extends Model {
	public final static String PERIODICITA_GIORNALIERA = "giornaliero";
	public final static String PERIODICITA_SETTIMANALE = "settimanale";
	public final static String PERIODICITA_MENSILE = "mensile";
	
	@Expose
	@SerializedName("id")
	@Column(name = "alert_id", notNull=true)
	public int alert_id;
	
	@Expose
	@Column(name = "periodicita", notNull=true)
	public String periodicita;
	
	/**
	 * Boxed so an alert without a form can keep form_id null.
	 */
	@Expose
	@Column(name = "form_id")
	public Integer form_id;
	
	@Expose
	@Column(name = "messaggio")
	public String messaggio;
	
	@Expose
	@Column(name = "titolo")
	public String titolo;
}
