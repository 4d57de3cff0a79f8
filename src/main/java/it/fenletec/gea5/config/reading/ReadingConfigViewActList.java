/*
 * View configuration holding a required flag and the name of a field.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewActList extends ReadingConfigView {

    public boolean IsRequired;
    public String FieldName; // Contiene nome del campo in ActList

    /**
     * Only FieldText is kept; IsRequired stays false whatever is passed.
     */
    public ReadingConfigViewActList(String FieldText, boolean IsRequired, String FieldNameDefault){
        FieldName = FieldText;
    }

    public ReadingConfigViewActList() {
    }
}
