package it.fenletec.wmbus.message;

import it.fenletec.wmbus.DecodingException;
import it.fenletec.wmbus.DecryptionErrorListener;
import it.fenletec.wmbus.config.RadioModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openmuc.jmbus.Bcd;
import org.openmuc.jmbus.DataRecord;
import org.openmuc.jmbus.EncryptionMode;
import org.openmuc.jmbus.SecondaryAddress;
import org.openmuc.jmbus.VariableDataStructure;

/**
 * Stand-in for the telegram class of the maker's wM-Bus library (not to be had). The decoding is
 * done by jMBus: decode() reads the link layer (L, C, manufacturer, id, version, type) of a plain
 * wM-Bus telegram, as the receivers hand it on; Body.decode() reads the transport header,
 * decrypts with the key given for the meter's id and decodes the data records. A telegram whose
 * payload cannot be decrypted goes to the DecryptionErrorListener and yields no fields.
 */
public class Telegram {

    private final Header header;
    private final Body body;

    private Telegram(Header header, Body body) {
        this.header = header;
        this.body = body;
    }

    /**
     * @param keys AES keys by meter id (the 8 digits of the address); null when none are known
     * @param model the receiver the telegram came through
     */
    public static Telegram decode(byte[] raw, Integer signalStrengthInDBm, Map<String, byte[]> keys,
                                  RadioModel model, DecryptionErrorListener listener) throws DecodingException {
        if (raw == null || raw.length < 12 || (raw[0] & 0xff) > raw.length - 1) {
            throw new DecodingException("Not a wM-Bus telegram: " + (raw == null ? "null" : raw.length + " bytes"));
        }
        int length = raw[0] & 0xff;
        SecondaryAddress address = SecondaryAddress.newFromWMBusHeader(raw, 2);
        byte[] key = keys == null ? null : keys.get(address.getDeviceId().toString());
        Map<SecondaryAddress, byte[]> keyMap = key == null
                ? Collections.<SecondaryAddress, byte[]>emptyMap() : Collections.singletonMap(address, key);
        return new Telegram(new Header(address), new Body(new VariableDataStructure(raw, 10, length - 9, address, keyMap), listener));
    }

    public Header getHeader() {
        return header;
    }

    public Body getBody() {
        return body;
    }

    @Override
    public String toString() {
        return header.address + " " + body.data;
    }

    public static class Header {
        private final SecondaryAddress address;

        Header(SecondaryAddress address) {
            this.address = address;
        }

        public Bcd getDeviceId() {
            return address.getDeviceId();
        }

        /** The manufacturer's three-letter code, e.g. "DME". */
        public String getDeviceName() {
            return address.getManufacturerId();
        }
    }

    public static class Body {
        private final VariableDataStructure data;
        private final DecryptionErrorListener listener;
        private final List<Field> fields = new ArrayList<>();

        Body(VariableDataStructure data, DecryptionErrorListener listener) {
            this.data = data;
            this.listener = listener;
        }

        public void decode() throws DecodingException {
            try {
                data.decode();
            } catch (org.openmuc.jmbus.DecodingException e) {
                // An encrypted payload that gave no record was not decrypted.
                if (data.getEncryptionMode() != null && data.getEncryptionMode() != EncryptionMode.NONE
                        && data.getDataRecords().isEmpty()) {
                    listener.onDecryptionError(e.getMessage());
                    return;
                }
                throw new DecodingException(e.getMessage());
            }
            for (DataRecord record : data.getDataRecords()) {
                Field.FieldType type = Field.FieldType.of(record.getDescription());
                if (type != null) {
                    fields.add(new Field(type, record));
                }
            }
        }

        /** The volume and error-flag records, in telegram order; empty until decode() has run. */
        public List<Field> getFields() {
            return fields;
        }

        /** The status byte of the transport header. */
        public int getStatus() {
            return data.getStatus();
        }
    }
}
