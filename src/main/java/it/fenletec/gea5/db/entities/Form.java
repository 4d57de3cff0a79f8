package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import y6.a_2;
import y6.c_2;

/**
 * This table uses the default id column; form_id is a separate column and is not declared unique.
 */
@Table(name = "form")
public class Form extends Model {
    @a_2
    @Column(name = "form_id",notNull = true)
    @c_2("id")
    public int form_id;
    @a_2
    @Column(name = "config_xml",notNull = true)
    public String config_xml;
}
