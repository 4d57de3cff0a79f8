/*
 * Receives discovery start and finish, found devices, and pairing changes.
 */
package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface WalkByBluetoothDiscoveringCallBack {
  void onDeviceFound(BluetoothDevice device);
  void onDevicePaired(BluetoothDevice device);
  void onDeviceUnpaired(BluetoothDevice device);
  void onDiscoveryFinished();
  void onDiscoveryStarted();
}
