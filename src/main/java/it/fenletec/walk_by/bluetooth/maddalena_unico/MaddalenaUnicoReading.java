/*
 * Collects incoming hex chunks into totalMessage. Before streaming starts, checkStartStream
 * inspects the whole buffer. Once streaming has started, the buffer is split on "1668". Each piece
 * whose length matches the length given in its own first byte goes to decryptMessage, and a piece
 * that does not match is kept as the start of the next buffer.
 */
package it.fenletec.walk_by.bluetooth.maddalena_unico;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.BTCallback;
import it.fenletec.walk_by.bluetooth.BTReading;
import it.fenletec.walk_by.bluetooth.BTService;

import it.fenletec.wmbus.HexUtils;

import it.fenletec.wmbus.config.RadioModel;

public class MaddalenaUnicoReading extends BTReading {
    private boolean isStreamingStarted = false;
    private String totalMessage = "";

    public MaddalenaUnicoReading(BTCallback callback, RadioModel model) {
        super(model, callback);
    }

    @Override
    protected BTService createBtService(BluetoothDevice device, RadioModel model) {
        return new MaddalenaUnicoBTService(device, model.name());
    }

    /**
     * If the buffer is longer than 24 hex characters and passes the prefix test, this sets
     * isStreamingStarted and returns the buffer after the replace. Any other buffer comes back as
     * it was, so it keeps growing until a later chunk makes it pass.
     */
    private String checkStartStream(String hex) {
        try {
            if (hex.length() > 24 && hex.startsWith("")) {
                Log.i("UNICO", "Stream started");
                hex = hex.replace("", "");
                isStreamingStarted = true;
            }
            return hex;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return hex;
    }

    /**
     * The first byte gives the payload length, and the byte itself is counted too. For "0A…" that
     * is 10 + 1 = 11 bytes, or 22 hex characters. A string that is null or shorter than 2
     * characters gives 0.
     */
    private int getMessageLength(String hex) {
        int len = 0;
        if (hex != null) {
            if (hex.length() >= 2) {
                byte[] array = new byte[]{HexUtils.hexToBytes(hex)[0]};
                len = Integer.parseInt(HexUtils.bytesToHex(array), 16) + 1;
            }
        }

        return len * 2;
    }

    @Override
    public void hexArrived(String hex) {
        Log.i("DATA", hex);
        totalMessage += hex;

        //check if the stream is started
        if (!isStreamingStarted) {
            totalMessage = checkStartStream(totalMessage);
        }

        //if the stream is started then read messages
        if (isStreamingStarted) {
            try {
                // split removes every "1668", so each piece is measured and decrypted without it.
                String[] list = totalMessage.split("1668");
                // The buffer is cleared before the loop so pieces already decrypted are not
                // handled again on the next chunk.
                totalMessage = "";
                for (String hexLine : list) {
                    int messageLength = getMessageLength(hexLine);
                    if (hexLine.length() == messageLength) {
                        //full message
                        decryptMessage(hexLine);
                    } else {
                        // Each piece that does not match overwrites the buffer, so only the last
                        // such piece is kept for the next chunk to extend.
                        totalMessage = hexLine;
                    }
                }
            } catch (Exception ex) {
                errorLog(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void resetCommunications() {

    }

    @Override
    protected String removeSuffix(String hex) {
        return hex;
    }
}
