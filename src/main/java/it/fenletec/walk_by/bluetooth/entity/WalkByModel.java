package it.fenletec.walk_by.bluetooth.entity;

/**
 * One walk-by reading: the radio serial and the meter value (the caller also hands what the
 * telegram header gives as battery, the manufacturer code, which nothing reads).
 */
public class WalkByModel {
  private final String serial;
  private final String value;

  /**
   * battery is accepted to keep the callers' signature but is not stored.
   */
  public WalkByModel(String battery, String serial, String value) {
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
