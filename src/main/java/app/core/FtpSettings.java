/*
 * Splits the device's ftp_server setting on ";" into host (first entry) and folder (second),
 * falling back to built-in defaults when the device or setting is missing or an entry is absent.
 */
package app.core;

public class FtpSettings {
    private static String defaultServer;

    private static String defaultFtpFolder;

    /**
     * E.g. "host;" splits to just ["host"], since trailing empty strings are dropped, so the
     * folder falls back to its default.
     */
    private static String getServerPart(int index) {
        if (AppState.Dispositivo == null ||
            StringUtils.isBlank(AppState.Dispositivo.ftp_server) ||
            index >= AppState.Dispositivo.ftp_server.split(";").length)
        {
            return null;
        }

        return AppState.Dispositivo.ftp_server.split(";")[index];
    }

    public static String getFtpHost() {
        String host = getServerPart(0);
        return host == null ? defaultServer : host;
    }

    public static String getFtpFolder() {
        String folder = getServerPart(1);
        return folder == null ? defaultFtpFolder : folder;
    }

    static {
        defaultServer = "www.app-server.example";
        defaultFtpFolder = "gea_4_ftp";
    }
}
