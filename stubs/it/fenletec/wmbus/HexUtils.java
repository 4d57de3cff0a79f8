package it.fenletec.wmbus;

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
        return org.openmuc.jmbus.HexUtils.bytesToHex(bytes).toUpperCase();
    }

    /** "0A 1B 2C": one byte per group, so byte sequences can be matched and replaced. */
    public static String bytesToSpacedHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
