/*
 * View configuration with a required flag and a required photo count.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewAvviso extends ReadingConfigView {

    public boolean IsRequired;
    public int CounterPhotoRequired;
}
