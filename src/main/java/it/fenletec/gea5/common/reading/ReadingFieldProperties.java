/*
 * Describes one reading input: its label, data type, whether it is free text or a spinner filled
 * from ComboItems, and its maximum length.
 */
package it.fenletec.gea5.common.reading;

import java.util.List;

public class ReadingFieldProperties {

    public String Label;
    public String CataloghiCategoria;
    public boolean IsLocazione;
    public ReadingFieldDataTypes DataType;
    public ReadingFieldControlTypes ControlType;
    public List<ReadingComboItem> ComboItems;
    public int MaxLength;

    public enum ReadingFieldDataTypes {
        Text, LongText, Integer, Decimal
    }

    public enum ReadingFieldControlTypes {
        Text, Spinner,
    }
}
