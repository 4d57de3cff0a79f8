package it.fenletec.wmbus;

import com.google.common.io.BaseEncoding;

/**
 * Stand-in for the maker's wM-Bus library (not to be had): hex text to bytes and back, upper
 * case, as the receivers' framing is matched.
 */
public final class HexUtils {

    private HexUtils() {
    }

    public static byte[] hexToBytes(String hex) {
        return org.openmuc.jmbus.HexUtils.hexToBytes(hex);
    }

    public static String bytesToHex(byte[] bytes) {
        return org.openmuc.jmbus.HexUtils.bytesToHex(bytes);
    }

    /** "0A 1B 2C": one byte per group, so byte sequences can be matched and replaced. */
    public static String bytesToSpacedHex(byte[] bytes) {
        return BaseEncoding.base16().withSeparator(" ", 2).encode(bytes);
    }
}
