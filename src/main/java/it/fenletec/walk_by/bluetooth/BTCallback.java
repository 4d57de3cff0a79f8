/*
 * Receives the events of a Bluetooth reading session: connection changes, raw hex chunks from the
 * link, decoded telegrams with their hex, and error notices.
 */
package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;

import it.fenletec.wmbus.message.Telegram;

public interface BTCallback {

    void connectionError(BluetoothDevice device, String message);

    void deviceConnected(BluetoothDevice device);

    void deviceDisconnected(BluetoothDevice device, String reason);

    void errorLog(String errorMsg);

    void hexArrived(String hex);

    void messageSaving(Telegram telegram, String hex);

    void notifyError(int messageDescr);

}
