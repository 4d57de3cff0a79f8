/*
 * View configuration for one photo: its index, resolution, which overlays to draw and the overlay
 * colors.
 */
package it.fenletec.gea5.config.reading;

import android.graphics.Color;

public class ReadingConfigViewPhoto extends ReadingConfigView {

    public boolean isFotoAvviso = false;
    public boolean isLablePhoto = false;

    /**
     * The int fields start at zero, and every overlay flag starts false until set.
     */
    public int PhotoIndex;
    public int ImageResolution;

    public boolean addDeviceInfoOverlay;
    public boolean addPdrInfoOverlay;
    public boolean addRegNumberInfoOverlay;
    public boolean addNewRegNumberInfoOverlay;
    public boolean addGpsInfoOverlay;
    public boolean addReadingOverlay;
    public boolean addTimestampOverlay;

    /**
     * Colors are packed ARGB ints from android.graphics.Color: black background, green foreground
     * by default.
     */
    public int backgroundOverlayColor = Color.BLACK;
    public int foregroundOverlayColor = Color.GREEN;

    public String addCustomOverlay;
    public String addRilevazioneOverlay;

    public boolean isRequired = false;
}
