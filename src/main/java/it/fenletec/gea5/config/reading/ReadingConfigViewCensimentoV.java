/*
 * View configuration shaped like the Censimento one, but without the IsEmpty flag or the ignore
 * switch.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewCensimentoV extends ReadingConfigView {

    public boolean IsRequired;
    public String FieldName;
    public String FieldCode;
    public boolean IsFocusRequested;
    public boolean IsIndented;
    public String FieldNameDefault;
    /**
     * Stores all three arguments: FieldText as FieldName, plus IsRequired and FieldNameDefault.
     */
    public ReadingConfigViewCensimentoV(String FieldText, boolean IsRequired, String FieldNameDefault){
        FieldName = FieldText;
        this.IsRequired = IsRequired;
        this.FieldNameDefault = FieldNameDefault;
    }

    public ReadingConfigViewCensimentoV() {
    }
}
