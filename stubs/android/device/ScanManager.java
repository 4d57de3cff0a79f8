package android.device;

/**
 * Stand-in for ScanManager of the Unitech/Urovo platform SDK (the EA500's built-in scanner), a
 * device SDK no reachable repository serves. There is no scanner to switch: the commands succeed,
 * and parameter queries get the device's default wedge settings. Reads reach the app, as on the
 * device, as a broadcast (action android.intent.ACTION_DECODE_DATA, extras "barcode" bytes and
 * "length"). Only the members the app calls.
 */
public class ScanManager {
    public boolean openScanner() {
        return true;
    }

    public boolean closeScanner() {
        return true;
    }

    public boolean startDecode() {
        return true;
    }

    public boolean stopDecode() {
        return true;
    }

    public boolean switchOutputMode(int mode) {
        return true;
    }

    /** Values of the given parameter ids: 200000 the broadcast action, 200002 its text extra. */
    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == 200000) values[i] = "android.intent.ACTION_DECODE_DATA";
            else if (ids[i] == 200002) values[i] = "barcode_string";
        }
        return values;
    }
}
