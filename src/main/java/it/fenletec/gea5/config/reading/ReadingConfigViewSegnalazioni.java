/*
 * View configuration with a required flag, a field name and two selection flags.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewSegnalazioni extends ReadingConfigView {

    public boolean IsRequired;
    public String FieldName;
    public boolean IsNoFVSelect;
    public boolean IsFVSelect;

    /**
     * Keeps FieldText as FieldName and stores IsRequired; FieldNameDefault is not kept.
     */
    public ReadingConfigViewSegnalazioni(String FieldText, boolean IsRequired, String FieldNameDefault){
        FieldName = FieldText;
        this.IsRequired = IsRequired;
    }

    public ReadingConfigViewSegnalazioni() {
    }
}
