/*
 * View configuration with a required flag and a field name.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewMagazzinoConsumabili extends ReadingConfigView {

    public boolean IsRequired;
    public String FieldName;
}
