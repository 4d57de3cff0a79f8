/*
 * Runs a three-stage exchange over incoming hex strings. First comes the firmware reply: its
 * version and device type are parsed, the service is told whether the device is gen3, and receiver
 * mode is sent. Next, a reply of the right length starts polling. After that, data frames are
 * filtered by length and prefix according to the generation and then decrypted. A message that
 * does not fit the current stage is logged as an error and leaves the stage unchanged.
 * resetCommunications returns to the first stage, but gen3, devType and fwVersion keep their last
 * values.
 */
package it.fenletec.walk_by.bluetooth.mbwblue;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.BTCallback;
import it.fenletec.walk_by.bluetooth.BTReading;
import it.fenletec.walk_by.bluetooth.BTService;

import it.fenletec.wmbus.HexUtils;

import it.fenletec.wmbus.config.RadioModel;

public class MbwblueReading extends BTReading {
    private boolean fwInfoReceived = false;
    /**
     * These public fields are filled from the firmware reply.
     */
    public String fwVersion, devType;
    public boolean gen3;
    private boolean receiverModeSent = false;

    public MbwblueReading(BTCallback callback, RadioModel model) {
        super(model, callback);
    }

    @Override
    protected BTService createBtService(BluetoothDevice device, RadioModel model) {
        return new MbwblueBTService(device, model.name());
    }

    /**
     * A 22-character string holds 11 bytes. Bytes 4 to 7 are read as characters and formatted as
     * the first one, a dot, then the other three; for example, characters 1, 2, 0, 3 give "1.203".
     * Byte 8 selects the type: 0x58 and 0x59 set gen3, while 0x50, 0x51, 0x54 and 0x55 clear it.
     * Any other value leaves devType and gen3 as they were. A parsing exception returns false, so
     * hexArrived logs the message as corrupted.
     */
    private boolean checkFWInfoReceived(String hex) {
        try {
            if (hex.length() == 22 && hex.startsWith("")) {
                //firmware version
                char[] chars = new char[5];
                byte[] bytes = HexUtils.hexToBytes(hex);
                chars[0] = (char) bytes[4];
                chars[1] = '.';
                chars[2] = (char) bytes[5];
                chars[3] = (char) bytes[6];
                chars[4] = (char) bytes[7];
                fwVersion = String.valueOf(chars);

                //device type
                switch (bytes[8]) {
                    case 0x59:
                        devType = "";
                        gen3 = true;
                        break;
                    case 0x58:
                        devType = "";
                        gen3 = true;
                        break;
                    case 0x54:
                        devType = "";
                        gen3 = false;
                        break;
                    case 0x55:
                        devType = "";
                        gen3 = false;
                        break;
                    case 0x50:
                        devType = "";
                        gen3 = false;
                        break;
                    case 0x51:
                        devType = "";
                        gen3 = false;
                        break;
                }

                ((MbwblueBTService)btService).setupGen3(gen3);

                Log.i("", "Device Type: " + devType + "; Gen 3: "
                                        + (gen3 ? "yes" : "")
                                        + "; FW version: " + fwVersion + ";");
                fwInfoReceived = true;
                ((MbwblueBTService)btService).sendReceiverMode();
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Only the length is checked, so any 14-character reply (7 bytes) is accepted and starts the
     * per-second data requests.
     */
    private boolean checkReceiverModeReceived(String hex) {
        if (hex.length() == 14) {
            receiverModeSent = true;
            ((MbwblueBTService)btService).beginDataRead();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gen3 frames must be 592 characters (296 bytes) with "4000" at character offset 6. Other
     * frames must be 510 characters (255 bytes), with "10" at offset 6 and something other than
     * "FF" at offset 8. The byte at offset 6 is the same value that requestData sends for each
     * generation. Frames that do not match are dropped without logging.
     */
    private void receiveData(String hex) { //Packet format differs for gen3 devices
        try {
            if (gen3) {
                if (hex.length() == 592 && hex.startsWith("") && hex.startsWith("4000", 6)) decryptMessage(hex);
                // The return keeps gen3 frames from also being tested against the non-gen3 format.
                return;
            }

            if (hex.length() == 510 && hex.startsWith("") && hex.startsWith("10", 6) && !hex.startsWith("FF", 8)) {
                decryptMessage(hex);
            }
        } catch (Exception ex) {
            errorLog(ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void hexArrived(String hex) {
        Log.i("DATA", hex);

        if (!fwInfoReceived) {
            if (!checkFWInfoReceived(hex)) errorLog("Unexpected or corrupted message");
        } else {
            if (!receiverModeSent) {
                if (!checkReceiverModeReceived(hex))
                    errorLog("Unexpected or corrupted message");
            } else {
                receiveData(hex);
            }
        }
    }

    @Override
    protected void resetCommunications() {
        fwInfoReceived = false;
        receiverModeSent = false;
    }

    @Override
    protected String removeSuffix(String hex) {
        return hex.replace("", "");
    }
}
