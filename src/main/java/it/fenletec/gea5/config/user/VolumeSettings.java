/*
 * Plain holder of sound settings that UserSettings loads and saves under the volumeSetting keys.
 */
package it.fenletec.gea5.config.user;

public class VolumeSettings {
    public int volumeMode;
    public boolean letturaSound;
    public boolean disconnectedBluetoothSound;
}
