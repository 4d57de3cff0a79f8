package it.fenletec.walk_by.bluetooth.entity;

/**
 * One walk-by reading: the radio serial, the meter value and what the telegram header gives as
 * battery (the manufacturer code).
 */
public class WalkByModel {
  private final String battery;
  private final String serial;
  private final String value;

  public WalkByModel(String battery, String serial, String value) {
    this.battery = battery;
    this.serial = serial;
    this.value = value;
  }

  public String getSerial() {
    return serial;
  }

  public String getValue() {
    return value;
  }
}
