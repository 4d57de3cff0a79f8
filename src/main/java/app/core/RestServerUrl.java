package app.core;

import it.fenletec.gea5.db.entities.Dispositivo;

public class RestServerUrl {
    static public String getRestServer() {
        Dispositivo device = AppState.device;
        if (device != null && !StringUtils.isNullOrEmpty(device.rest_server)) {
            return AppState.device.rest_server;
        }

        // Default value used when the device has no REST server set.
        return "http://www.app-server.example/GEA_4/";
    }
}
