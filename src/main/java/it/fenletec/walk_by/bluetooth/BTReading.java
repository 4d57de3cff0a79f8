/*
 * Connects to a device through a BTService built by the subclass and forwards that service's
 * events to the user's callback. connect() resets the subclass state, creates the service,
 * registers this object as its callback and starts it. disconnect() then stops the service and
 * unregisters, so it needs a prior connect(). hexArrived is left to subclasses, which call
 * decryptMessage to turn a suffix-stripped hex frame into a decoded Telegram reported through
 * messageSaving. Decoding and decryption errors both reach the user through errorLog.
 */
package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;

import it.fenletec.wmbus.DecodingException;

import java.util.HashMap;
import java.util.Map;

import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.message.Telegram;

import it.fenletec.wmbus.DecryptionErrorListener;

import it.fenletec.wmbus.config.RadioModel;

public abstract class BTReading implements BTCallback, DecryptionErrorListener {

    protected BTCallback btCallback;
    protected BTService btService;
    private final RadioModel radioModel;
    /**
     * Passed to Telegram.decode on every message; it is replaced by setEncryptionKeys and set to
     * null by deleteEncryptionKeys.
     */
    protected Map<String, byte[]> keys = new HashMap<>();


    public BTReading(RadioModel radioModel, BTCallback btCallback){
        this.radioModel = radioModel;
        this.btCallback = btCallback;
    }

    protected abstract BTService createBtService(BluetoothDevice device, RadioModel radioModel);

    protected abstract String removeSuffix(String res);

    protected abstract void resetCommunications();

    public final void connect(BluetoothDevice device) {
        resetCommunications();
        // The callback is registered before connect() because the connect thread reports success
        // or failure through it.
        btService = createBtService(device, radioModel);
        btService.registerBTCallback(this);
        btService.connect();
    }

    @Override
    public final void connectionError(BluetoothDevice device, String message) {
        btCallback.connectionError(device, message);
    }

    protected final void decryptMessage(String originalMessage){
        // The subclass removes its framing suffix first, so only the telegram bytes are
        // hex-decoded.
        String message = removeSuffix(originalMessage);
        try {
            Telegram t = Telegram.decode(HexUtils.hexToBytes(message), null, keys, radioModel, this);
            // The body is decoded explicitly after the header. A DecodingException from either
            // step skips messageSaving.
            t.getBody().decode();

            messageSaving(t, message);
        } catch (DecodingException e) {
            errorLog(e.getMessage());
            e.printStackTrace();
        }
    }

    public final void deleteEncryptionKeys() {
        keys = null;
    }

    @Override
    public final void deviceConnected(BluetoothDevice device) {
        btCallback.deviceConnected(device);
    }

    @Override
    public final void deviceDisconnected(BluetoothDevice device, String reason) {
        btCallback.deviceDisconnected(device, reason);
    }

    public final void disconnect() {
        // Stops first so that stop()'s deviceDisconnected still reaches this object, then
        // unregisters.
        btService.stop();
        btService.unregisterBTCallback();
    }


    @Override
    public final void errorLog(String errorMsg) {
        btCallback.errorLog(errorMsg);
    }


    public final boolean isConnected() {
        // False before the first connect(), when no service exists yet.
        return btService != null && btService.isConnected();
    }


    @Override
    public final void messageSaving(Telegram t, String hex) {
        btCallback.messageSaving(t, hex);
    }


    @Override
    public final void notifyError(int messageDescr) {
        btCallback.notifyError(messageDescr);
    }


    @Override
    public final void onDecryptionError(String message) {
        btCallback.errorLog(message);
    }


    public final void setEncryptionKeys(Map<String, byte[]> keys) {
        this.keys = keys;
    }
}
