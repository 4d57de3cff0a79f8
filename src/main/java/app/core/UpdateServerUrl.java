package app.core;

import it.fenletec.gea5.db.entities.Dispositivo;

public class UpdateServerUrl {
    public static String getUpdateServer() {
        Dispositivo device = AppState.device;
        if (device != null) {
            if (!StringUtils.isNullOrEmpty(device.update_server)) {
                return AppState.device.update_server;
            }
            if (!StringUtils.isNullOrEmpty(device.rest_server)) {
                return AppState.device.rest_server + "updates/";
            }
        }

        return null;
    }
}
