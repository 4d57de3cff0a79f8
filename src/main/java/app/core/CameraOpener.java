/*
 * Opens the default camera via the legacy Camera API, logging any failure and returning null
 * instead of throwing.
 */
package app.core;

import android.hardware.Camera;
import android.util.Log;

public class CameraOpener {
    public static Camera open()
    {
        Camera camera = null;

        try {
            camera = Camera.open();
        } catch (Exception ex) {
            Log.e("GEA5", "Error opening camera instance.", ex);
        }

        return camera;
    }
}
