/*
 * Stores one generic activity as an ActiveAndroid row in table attivita_generiche, with every
 * field marked @Expose for Gson and none renamed by @SerializedName. Only act_value,
 * act_description and data_ora may be null in the table; every other column is declared NOT NULL.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import com.google.gson.annotations.Expose;

import java.util.Date;

@Table(name="attivita_generiche")
public class Attivita extends Model {

    @Column(notNull=true)
    @Expose
    public String uuid;

   @Column
   @Expose
   public String act_value;

   @Column
   @Expose
   public String act_description;

   @Column(notNull=true)
   @Expose
   public String act_type;

   @Column(notNull=true)
   @Expose
   public int activity_number;

   @Column(notNull=true)
   @Expose
   public String act_name;
   
   @Column(notNull=true)
   @Expose
   public String entita_tipo;
   
   @Column(notNull=true)
   @Expose
   public String entita_id;
   
   @Column(notNull=true)
   @Expose
   public boolean inviato;
   
   @Column
   @Expose
   public Date data_ora;
   
}
