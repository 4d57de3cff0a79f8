package app.core;

public class FtpSettings {
    private static String defaultServer;

    private static String defaultFtpFolder;

    private static String getServerPart(int index) {
        if (AppState.device == null ||
            StringUtils.isNullOrEmpty(AppState.device.ftp_server) ||
            index >= AppState.device.ftp_server.split(";").length)
        {
            return null;
        }

        return AppState.device.ftp_server.split(";")[index];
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
