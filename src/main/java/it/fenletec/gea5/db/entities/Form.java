/*
 * ActiveAndroid entity for the form table, storing each form's identifier, filled from the JSON
 * key "id", together with its XML configuration text.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "form")
public class Form extends Model {
    @Expose
    @Column(name = "form_id",notNull = true)
    @SerializedName("id")
    public int form_id;
    @Expose
    @Column(name = "config_xml",notNull = true)
    public String config_xml;
}
