/*
 * View configuration holding only a required flag.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewCheckTag extends ReadingConfigView {

    public boolean IsRequired;
}
