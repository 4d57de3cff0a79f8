/*
 * View configuration for a field with a name, code, default name and display flags, plus a switch
 * that starts as false.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewCensimento extends ReadingConfigView {

    public boolean IsRequired;
    public String FieldName;
    public String FieldCode;
    public boolean IsEmpty;
    public boolean IsFocusRequested;
    public boolean IsIndented;
    public String FieldNameDefault;
    public boolean ignoreIfEqualsDefault = false;

    /**
     * Stores all three arguments: FieldText as FieldName, plus IsRequired and FieldNameDefault.
     */
    public ReadingConfigViewCensimento(String FieldText, boolean IsRequired, String FieldNameDefault){
        FieldName = FieldText;
        this.IsRequired = IsRequired;
        this.FieldNameDefault = FieldNameDefault;
    }

    public ReadingConfigViewCensimento() {
    }
}
