/*
 * Handles hex strings coming from the radio with two states. Until communicationStarted is set,
 * each message is tested as the start reply; a match switches to data mode and starts the
 * service's once-per-second polling. In data mode each message is either logged as empty or passed
 * to decryptMessage. resetCommunications returns to the first state. removeSuffix undoes two-byte
 * escape pairs in the hex.
 */
package it.fenletec.walk_by.bluetooth.maddalena_arrow;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.BTCallback;
import it.fenletec.walk_by.bluetooth.BTReading;
import it.fenletec.walk_by.bluetooth.BTService;

import it.fenletec.wmbus.HexUtils;

import it.fenletec.wmbus.config.RadioModel;

public class MaddalenaArrowCollectReading extends BTReading {

    private boolean communicationStarted = false;

    public MaddalenaArrowCollectReading(BTCallback callback, RadioModel model) {
        super(model, callback);
    }

    /**
     * Casts btService to MaddalenaArrowCollectBTService, which is the type createBtService returns
     * here. It sets the flag before starting the polling.
     */
    private boolean checkCommunicationStarted(String hex) {
        if (hex.contains("")) {
            Log.i("ARROW", "Communication started");
            communicationStarted = true;
            ((MaddalenaArrowCollectBTService)btService).beginDataRead();
            return true;
        } else {
            return false;
        }
    }

    private boolean isEmptyData(String hex) {
        return hex.contains("");
    }

    @Override
    protected BTService createBtService(BluetoothDevice device, RadioModel model) {
        return new MaddalenaArrowCollectBTService(device, model.name());
    }

    @Override
    public void hexArrived(String hex) {
        Log.i("DATA", hex);

        // Any message that fails the start check is only logged, and the state stays unchanged for
        // the next message.
        if (!communicationStarted) {
            if (!checkCommunicationStarted(hex)) errorLog("Unexpected or corrupted message");
        } else {
            if (isEmptyData(hex)) {
                errorLog("No data from radio to process");
            } else {
                decryptMessage(hex);
            }
        }
    }

    @Override
    protected void resetCommunications() {
        communicationStarted = false;
    }

    @Override
    protected String removeSuffix(String hex) {

            // The hex is turned into space-separated bytes first, so a pair such as "10 82" only
            // matches whole bytes and never a pattern that straddles two bytes. "10 90" is
            // replaced last so that the "10" it leaves cannot join a following "82" or "83" into a
            // new pair. For example, "0310820A" becomes "03 10 82 0A", then "03 02 0A", and
            // finally "03020A".
            hex = HexUtils.bytesToSpacedHex(HexUtils.hexToBytes(hex))
                   .replaceAll("10 82", "02")
                    .replaceAll("10 83", "03")
                    .replaceAll("10 90", "10")
                    .replace(" ","").replaceAll("", "");
        return hex;

    }
}
