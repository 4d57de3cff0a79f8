package it.fenletec.wmbus.message;

import java.math.BigDecimal;

import org.openmuc.jmbus.DataRecord;

/**
 * Stand-in for the data-record class of the maker's wM-Bus library (not to be had): one data
 * record of a decoded telegram, read by jMBus.
 */
public class Field {

    public enum FieldType {
        VOLUME,
        ERROR_FLAGS;

        static FieldType of(DataRecord.Description description) {
            for (FieldType type : values()) {
                if (type.name().equals(String.valueOf(description))) return type;
            }
            return null;
        }
    }

    private final FieldType type;
    private final DataRecord record;

    Field(FieldType type, DataRecord record) {
        this.type = type;
        this.record = record;
    }

    public FieldType getType() {
        return type;
    }

    /** The value in its unit, e.g. 12.345 (m3) for a volume counted in litres. */
    public Object getContent() {
        Object value = record.getDataValue();
        if (!(value instanceof Number)) return value;
        return new BigDecimal(value.toString()).scaleByPowerOfTen(record.getMultiplierExponent()).toPlainString();
    }

    /** The value as the record carries it, e.g. the error flags as a number. */
    public Object getValue() {
        return record.getDataValue();
    }
}
