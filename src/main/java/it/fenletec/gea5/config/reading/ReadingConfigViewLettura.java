/*
 * View configuration holding one boolean, LastReading.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewLettura extends ReadingConfigView {

    public boolean LastReading;
}
