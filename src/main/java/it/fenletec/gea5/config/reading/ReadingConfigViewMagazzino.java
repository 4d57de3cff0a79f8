/*
 * View configuration with a required flag, a field name and an article text.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewMagazzino extends ReadingConfigView {

    public boolean IsRequired;
    public String FieldName;
    public String articolo;
}
