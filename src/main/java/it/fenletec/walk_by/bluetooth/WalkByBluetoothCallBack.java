/*
 * Receives decoded readings, their extra fields with radio ID and status, and error messages from
 * WalkByBluetooth.
 */
package it.fenletec.walk_by.bluetooth;

import it.fenletec.walk_by.bluetooth.entity.WalkByModel;

import java.util.HashMap;
import java.util.List;

public interface WalkByBluetoothCallBack {
  void onMessageReceived(List<WalkByModel> walkByModels, String rf);
  void onErrorLog(String message);
  void onAdditionalInfoReceived(String radioID, HashMap<String, String> additionalInfo, String batteryLife, String rf, int time);
}
