/*
 * Wraps a Bluetooth library and a model-specific BTReading into one object that the app drives and
 * listens to. The constructor picks the reader from the RadioModel and, for the three handled
 * models, creates the library instance and routes its state and discovery events to optional
 * registered listeners. The reader calls back through BTCallback: connection events go to two
 * connection listeners, and each decoded Telegram becomes WalkByModel readings plus a map of its
 * other fields. Encryption keys arrive as hex strings, are turned into bytes here and are handed
 * to the reader.
 */
package it.fenletec.walk_by.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.entity.WalkByModel;
import it.fenletec.walk_by.bluetooth.maddalena_arrow.MaddalenaArrowCollectReading;
import it.fenletec.walk_by.bluetooth.maddalena_unico.MaddalenaUnicoReading;
import it.fenletec.walk_by.bluetooth.mbwblue.MbwblueReading;
import it.fenletec.walk_by.bluetooth.utils.DelimiterReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.aflak.bluetooth.Bluetooth;

import me.aflak.bluetooth.interfaces.BluetoothCallback;
import me.aflak.bluetooth.interfaces.DiscoveryCallback;

import it.fenletec.wmbus.message.Field;
import it.fenletec.wmbus.message.Telegram;

import it.fenletec.wmbus.DecryptionErrorListener;

import it.fenletec.wmbus.config.RadioModel;

public class WalkByBluetooth implements DecryptionErrorListener, BTCallback {
  private Bluetooth bluetooth;
  /**
   * Main receiver of readings, extra fields and error messages; it is called without a null check,
   * so it must not be null.
   */
  private final WalkByBluetoothCallBack btCallback;
  /**
   * Radio ID to key bytes; null until setEncryptionKeys runs and again after deleteEncryptionKeys.
   */
  private Map<String, byte[]> encryptionKey = null;
  /**
   * Optional second receiver of readings only; it gets no errors and no additional info.
   */
  private WalkByBluetoothCallBack fragment3LettureCallBack = null;
  protected Context context;
  /**
   * Owns the device connection and calls back into this object through BTCallback.
   */
  private BTReading btReading;
  protected RadioModel radioModel;
  /**
   * Both connection listeners get the same events, btConnectionCallBack first; either may be null.
   */
  private WalkByBluetoothConnectionCallBack btConnectionCallBack = null;
  private WalkByBluetoothConnectionCallBack uiConnectionCallBack = null;
  private WalkByBluetoothDiscoveringCallBack discoveringCallBack = null;

  public WalkByBluetooth(Context context, RadioModel radioModel, WalkByBluetoothCallBack walkByBluetoothCallBack) {

    this.context = context;
    this.radioModel = radioModel;
    this.btCallback = walkByBluetoothCallBack;

    // For any other model, bluetooth and btReading stay null, so the methods that use them must
    // not be called.
    if (radioModel.equals(RadioModel.MADDALENA_ARROW_COLLECT) || radioModel.equals(RadioModel.MADDALENA_UNICO) || radioModel.equals(RadioModel.MBWBLUE)) {
      initLib();
      switch (radioModel) {
        case MADDALENA_ARROW_COLLECT:
          btReading = new MaddalenaArrowCollectReading(this, RadioModel.MADDALENA_ARROW_COLLECT);
          break;
        case MADDALENA_UNICO:
          btReading = new MaddalenaUnicoReading(this, RadioModel.MADDALENA_UNICO);
          break;
        case MBWBLUE:
          btReading = new MbwblueReading(this, RadioModel.MBWBLUE);
          break;
        default:
          break;
      }
    }

  }

  private void notifyAdditionalInfoReceived(String radioID, HashMap<String, String> fields, String battery, String rf, int time) {
    btCallback.onAdditionalInfoReceived(radioID, fields, battery, rf, time);
  }

  private void notifyErrorLog(String message) {
    btCallback.onErrorLog(message);
  }

  private void notifyOnMessageReceived(List<WalkByModel> walkByModels, String rf) {
    btCallback.onMessageReceived(walkByModels, rf);
    if (fragment3LettureCallBack != null)
      fragment3LettureCallBack.onMessageReceived(walkByModels, rf);
  }

  public boolean bluetoothConnected() {
    return btReading.isConnected();
  }

  public boolean bluetoothOn() {
    return bluetooth.isEnabled();
  }

  /**
   * Toggles: if a device is already connected it is disconnected and the given device is ignored.
   */
  public void connect(final BluetoothDevice device) {
    if (btReading.isConnected()) {
      btReading.disconnect();
    } else {
      btReading.connect(device);
    }
  }

  @Override
  public void connectionError(BluetoothDevice device, String message) {
    if (btConnectionCallBack != null)
      btConnectionCallBack.onConnectionError(device, message);
    if (uiConnectionCallBack != null)
      uiConnectionCallBack.onConnectionError(device, message);
  }

  /**
   * Clears the keys both here and inside the reader.
   */
  public void deleteEncryptionKeys() {
    encryptionKey = null;
    btReading.deleteEncryptionKeys();
  }

  @Override
  public void deviceConnected(BluetoothDevice device) {
    if (btConnectionCallBack != null)
      btConnectionCallBack.onDeviceConnected(device);
    if (uiConnectionCallBack != null)
      uiConnectionCallBack.onDeviceConnected(device);
  }

  @Override
  public void deviceDisconnected(BluetoothDevice device, String message) {
    if (btConnectionCallBack != null)
      btConnectionCallBack.onDeviceDisconnected(device, message);
    if (uiConnectionCallBack != null)
      uiConnectionCallBack.onDeviceDisconnected(device, message);
  }

  /**
   * Any exception from the reader is turned into an error-log message instead of being thrown.
   */
  public void disconnect() {
    try {
      btReading.disconnect();
    } catch (Exception ex) {
      notifyErrorLog("Bluetooth or Socket NULL on device disconnect");
    }
  }

  /**
   * Returns true and starts scanning only when Bluetooth is already on; otherwise it shows the
   * enable dialog, returns false and starts no scan.
   */
  public boolean enable(Activity activity) {
    if (bluetooth.isEnabled()) {
      startScanning();
      return true;
    } else {
      bluetooth.showEnableDialog(activity);
      return false;
    }
  }

  @Override
  public void errorLog(String message) {
    notifyErrorLog(message);
  }

  public List<BluetoothDevice> getPairedDevices() {
    return bluetooth.getPairedDevices();
  }

  @Override
  public void hexArrived(String rfHex) {

  }

  /**
   * Reads two hex characters per byte; an odd-length string makes charAt(i + 1) throw, which is
   * caught, logged, and null is returned.
   */
  public byte[] hexStringToByteArray(String hex) {
    try {
      int len = hex.length();
      byte[] data = new byte[len / 2];
      for (int i = 0; i < len; i += 2) {
        // For "1A": 1 shifted left by 4 gives 16, plus 10 gives byte 26.
        data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                + Character.digit(hex.charAt(i + 1), 16));
      }
      return data;
    } catch (Exception ex) {
      notifyErrorLog(ex.getMessage());
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Called only from the constructor, before btReading is built.
   */
  void initLib() {
    bluetooth = new Bluetooth(context);

    // Incoming data is read through DelimiterReader.
    bluetooth.setReader(DelimiterReader.class);

    // Each Bluetooth state change is passed to both connection listeners.
    bluetooth.setBluetoothCallback(new BluetoothCallback() {

      @Override
      public void onBluetoothOff() {
        if (btConnectionCallBack != null)
          btConnectionCallBack.onBluetoothOff();
        if (uiConnectionCallBack != null)
          uiConnectionCallBack.onBluetoothOff();
      }

      @Override
      public void onBluetoothOn() {
        if (btConnectionCallBack != null)
          btConnectionCallBack.onBluetoothOn();
        if (uiConnectionCallBack != null)
          uiConnectionCallBack.onBluetoothOn();
      }

      @Override
      public void onBluetoothTurningOff() {
        if (btConnectionCallBack != null)
          btConnectionCallBack.onBluetoothTurningOff();
        if (uiConnectionCallBack != null)
          uiConnectionCallBack.onBluetoothTurningOff();
      }

      @Override
      public void onBluetoothTurningOn() {
        if (btConnectionCallBack != null)
          btConnectionCallBack.onBluetoothTurningOn();
        if (uiConnectionCallBack != null)
          uiConnectionCallBack.onBluetoothTurningOn();
      }

      public void onUserDeniedActivation() {
        if (btConnectionCallBack != null)
          btConnectionCallBack.onUserDeniedActivation();
        if (uiConnectionCallBack != null)
          uiConnectionCallBack.onUserDeniedActivation();
      }
    });

    // Discovery events go only to the discovering listener, while discovery errors go to the error
    // log whether or not one is registered.
    bluetooth.setDiscoveryCallback(new DiscoveryCallback() {

      @Override
      public void onDeviceFound(BluetoothDevice device) {
        if (discoveringCallBack != null)
          discoveringCallBack.onDeviceFound(device);
      }

      @Override
      public void onDevicePaired(BluetoothDevice device) {
        if (discoveringCallBack != null)
          discoveringCallBack.onDevicePaired(device);
      }

      @Override
      public void onDeviceUnpaired(BluetoothDevice device) {
        if (discoveringCallBack != null)
          discoveringCallBack.onDeviceUnpaired(device);
      }

      @Override
      public void onDiscoveryFinished() {
        if (discoveringCallBack != null)
          discoveringCallBack.onDiscoveryFinished();
      }

      @Override
      public void onDiscoveryStarted() {
        if (discoveringCallBack != null)
          discoveringCallBack.onDiscoveryStarted();
      }

      @Override
      public void onError(int errorCode) {
        notifyError(errorCode);
      }

    });
  }

  /**
   * Turns one decoded Telegram into callbacks; any exception while walking the fields is logged
   * with the device ID and nothing is delivered.
   */
  @Override
  public void messageSaving(Telegram messageSaving, String rfHex) {
    Log.i(radioModel.name(), messageSaving.toString());
    String radioID = messageSaving.getHeader().getDeviceId().toString();
    String batteryLife = messageSaving.getHeader().getDeviceName();
    try {
      List<WalkByModel> walkByModels = new ArrayList<>();

      HashMap<String, String> fields = new HashMap<>();

      for (Field field : messageSaving.getBody().getFields()) {
        // Only the first VOLUME field becomes a reading; later VOLUME fields fall through into the
        // map like any other type.
        if (field.getType() == Field.FieldType.VOLUME && walkByModels.isEmpty()) {
          walkByModels.add(new WalkByModel(batteryLife, radioID, field.getContent().toString()));
        } else if (field.getValue() != null) {
          // Keys are field type names, so a repeated type keeps only its last value.
          fields.put(field.getType().name(), field.getValue().toString());
        } else {
          // Fields without a value are kept under the string "NULL" so their type still shows up.
          fields.put(field.getType().name(), "NULL");
        }
      }
      // With no VOLUME field nothing is sent, not even the additional info; the info is sent after
      // the readings and only if the map has entries.
      if (!walkByModels.isEmpty()) {
        notifyOnMessageReceived(walkByModels, rfHex);
        if (!fields.isEmpty())
          notifyAdditionalInfoReceived(radioID, fields, batteryLife, rfHex, messageSaving.getBody().getStatus());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      notifyErrorLog("Device ID: " + radioID + " Error: " + ex.getMessage());
    }

  }

  @Override
  public void notifyError(int errorCode) {
    notifyErrorLog("Error: " + errorCode);
  }

  @Override
  public void onDecryptionError(String message) {
    notifyErrorLog(message);
  }

  public void pairDevice(BluetoothDevice bluetoothDevice) {
    bluetooth.pair(bluetoothDevice);
  }

  public void registerBtConnectionCallback(WalkByBluetoothConnectionCallBack callback) {
    btConnectionCallBack = callback;
  }

  public void registerDiscoveringCallBack(WalkByBluetoothDiscoveringCallBack callback) {
    discoveringCallBack = callback;
  }

  public void registerFragment3LettureCallback(WalkByBluetoothCallBack callback) {
    fragment3LettureCallBack = callback;
  }

  public void registerUiConnectionCallback(WalkByBluetoothConnectionCallBack callback) {
    uiConnectionCallBack = callback;
  }

  /**
   * Builds a new map each call, replacing any earlier keys; the header's device name is not
   * involved here.
   */
  public void setEncryptionKeys(Map<String, String> encryptionKeys) {
    encryptionKey = new HashMap<>();
    for (Map.Entry<String, String> entry : encryptionKeys.entrySet()) {

      String radioID = entry.getKey();
      String encryptionKey10 = entry.getValue();

      // A key that fails conversion is stored as null.
      encryptionKey.put(radioID, hexStringToByteArray(encryptionKey10));

      try {
        // odd-length IDs are also registered with a leading zero
        if (radioID.length() % 2 != 0) {
          radioID = "0" + radioID;
          encryptionKey.put(radioID, hexStringToByteArray(encryptionKey10));
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        notifyErrorLog(ex.getMessage());
      }
    }
    // The reader receives the same map object this class holds.
    btReading.setEncryptionKeys(encryptionKey);
  }

  /**
   * Forwards to the library's onStart; pair it with stop.
   */
  public void start() {
    bluetooth.onStart();
  }
  /**
   * Results arrive through the discovery callback set in initLib.
   */
  public void startScanning() {
    bluetooth.startScanning();
  }

  public void stop() {
    bluetooth.onStop();
  }
  public void stopScanning() {
    bluetooth.stopScanning();
  }

  /**
   * Clearing a slot only stops delivery to it; the other listeners keep receiving events.
   */
  public void unregisterBtConnectionCallback() {
    btConnectionCallBack = null;
  }

  public void unregisterDiscoveringCallback() {
    discoveringCallBack = null;
  }

  public void unregisterFragment3LettureCallback() {
    fragment3LettureCallBack = null;
  }

  public void unregisterUiConnectionCallback() {
    uiConnectionCallBack = null;
  }

}
