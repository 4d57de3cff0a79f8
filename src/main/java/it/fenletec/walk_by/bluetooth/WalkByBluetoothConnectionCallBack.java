/*
 * Receives Bluetooth adapter state changes, user refusal to enable it, and device connect,
 * disconnect and error events.
 */
package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface WalkByBluetoothConnectionCallBack {
  void onBluetoothOff();
  void onBluetoothOn();
  void onBluetoothTurningOff();
  void onBluetoothTurningOn();
  void onConnectionError(BluetoothDevice device, String message);
  void onDeviceConnected(BluetoothDevice device);
  void onDeviceDisconnected(BluetoothDevice device, String message);
  void onUserDeniedActivation();
}
