/*
 * View configuration for a text field: a name, code, default name and flags for being required,
 * empty, focused and indented.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewActText extends ReadingConfigView {

    public boolean IsRequired;
    public String FieldName; // Contiene nome del campo in ActText
    public boolean IsEmpty;
    public boolean IsFocusRequested;
    public boolean IsIndented;
    public String FieldCode;
    public String FieldNameDefault;

    /**
     * Only FieldText is kept, as FieldName; IsRequired and FieldNameDefault keep their defaults.
     */
    public ReadingConfigViewActText(String FieldText, boolean IsRequired, String FieldNameDefault){
        FieldName = FieldText;
    }

    public ReadingConfigViewActText() {
    }
}
