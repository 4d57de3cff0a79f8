package app.core;

import it.fenletec.gea5.db.entities.Dispositivo;

public class RestServerUrl {
    static public String getRestServer() {
        Dispositivo device = AppState.Dispositivo;
        if (device != null && !StringUtils.isBlank(device.rest_server)) {
            return AppState.Dispositivo.rest_server;
        }

        // Default value used when the device has no REST server set; the system property
        // "gea.rest_server" points it elsewhere.
        return System.getProperty("gea.rest_server", "http://www.app-server.example/GEA_4/");
    }
}
