/*
 * Returns the device's update_server, else its rest_server with "updates/" appended directly, else
 * null; a rest_server without a trailing slash gets no separator.
 */
package app.core;

import it.fenletec.gea5.db.entities.Dispositivo;

public class UpdateServerUrl {
    public static String getUpdateServer() {
        Dispositivo device = AppState.Dispositivo;
        if (device != null) {
            if (!StringUtils.isBlank(device.update_server)) {
                return AppState.Dispositivo.update_server;
            }
            if (!StringUtils.isBlank(device.rest_server)) {
                return AppState.Dispositivo.rest_server + "updates/";
            }
        }

        return null;
    }
}
