/*
 * A Bluetooth service that, when communication is initialised, logs the step and writes one fixed
 * message decoded from hex; it adds no polling or framing.
 */
package it.fenletec.walk_by.bluetooth.maddalena_unico;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.BTService;

import it.fenletec.wmbus.HexUtils;

public class MaddalenaUnicoBTService extends BTService {

    public MaddalenaUnicoBTService(BluetoothDevice device, String name) {
        super(device, name);
    }

    @Override
    protected void initCommunication() {
        Log.i(TAG, "INIT COMMUNICATIONS");
        write(HexUtils.hexToBytes(""));
    }
}
