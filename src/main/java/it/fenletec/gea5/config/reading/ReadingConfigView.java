/*
 * Base of all view configurations: a label plus order and close integers, with toString printing
 * all three on one line.
 */
package it.fenletec.gea5.config.reading;

import java.io.Serializable;

public class ReadingConfigView implements Serializable {
    public String Label;
    public int FieldOrder;
    public int FieldClose;


    @Override
    public String toString() {
        return "Label: "+Label+" Order: "+FieldOrder+" Close: "+FieldClose;
    }
}
