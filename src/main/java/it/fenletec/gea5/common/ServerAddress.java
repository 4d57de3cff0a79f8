/*
 * Resolves the server endpoints and FTP credentials the app uses, through static getters grouped
 * in nested classes. Most getters take a non-blank value from the device record
 * AppState.Dispositivo first, then a JVM system property where one is read, and then a built-in
 * constant. Update has no constant and returns null when the device record gives nothing.
 * CrashReport and Ftp read host, user and password from one semicolon-separated device field.
 */
package it.fenletec.gea5.common;

import app.core.AppState;
import app.core.StringUtils;

public class ServerAddress {
    public static class Activation {
        public static final String ServerAddress = "https://www.vendor.example/GEA_5_CENTRALE/";

        /**
         * A null Dispositivo or a blank activation_server falls through to the
         * gea.activation_server property, and then to the constant.
         */
        public static String getActivationServerAddress() {
            if (AppState.Dispositivo != null && !StringUtils.isBlank(AppState.Dispositivo.activation_server)) {
                return AppState.Dispositivo.activation_server;
            }
            // The system property "gea.activation_server" points it elsewhere (e.g. a local server).
            return System.getProperty("gea.activation_server", ServerAddress);
        }
    }

    public static class Check {
        public static final String serverAddress = "https://www.vendor.example/GEA_5_CENTRALE/api/";

        /**
         * There is no device override here, only the gea.check_server property or the constant.
         */
        public static String getCheckServerAddress() {
            return System.getProperty("gea.check_server", serverAddress);
        }
    }

    public static class Rest {
        public static final String ServerAddress = "http://www.customer.example/GEA_4/";

        public static String getServerAddress() {
            if (AppState.Dispositivo != null && !StringUtils.isBlank(AppState.Dispositivo.rest_server)) {
                return AppState.Dispositivo.rest_server;
            }
            return System.getProperty("gea.rest_server", ServerAddress);
        }
    }

    public static class Update {
        /**
         * update_server is used as it is. Otherwise "updates/" is appended to rest_server with no
         * separator added, so rest_server must end in "/" for the path to join cleanly. Callers
         * must handle null when neither field is set.
         */
        public static String getServerAddress() {
            if (AppState.Dispositivo != null) {
                if (!StringUtils.isBlank(AppState.Dispositivo.update_server))
                    return AppState.Dispositivo.update_server;

                if (!StringUtils.isBlank(AppState.Dispositivo.rest_server))
                    return AppState.Dispositivo.rest_server + "updates/";
            }
            return null;
        }
    }

    public static class CrashReport {
        private static String ServerAddress = "ftp.vendor.example";
        private static String User = "CRASH_FTP_USER";
        private static String Password = "CRASH_FTP_PASSWORD";

        /**
         * Only the host falls back to the gea.crash_report_server property; the user and password
         * fall back straight to their constants.
         */
        public static String getServerAddress() {
            String sfp_ServerAddress = getFtpInfo(0);
            if (sfp_ServerAddress != null)
                return sfp_ServerAddress;

            // The system property "gea.crash_report_server" points it elsewhere (e.g. a local server).
            return System.getProperty("gea.crash_report_server", ServerAddress);
        }

        public static String getUser() {
            String sfp_User = getFtpInfo(1);
            if (sfp_User != null)
                return sfp_User;

            return User;
        }

        public static String getPassword() {
            String sfp_Password = getFtpInfo(2);
            if (sfp_Password != null)
                return sfp_Password;

            return Password;
        }

        /**
         * crash_report_server holds host;user;password, read at index 0, 1 and 2. An index past
         * the split array gives null, so "h;u" yields the default password. split drops trailing
         * empty parts, so "h;;" gives only the host, while an empty middle part comes back as an
         * empty string rather than the default.
         */
        private static String getFtpInfo(int index) {
            if (AppState.Dispositivo != null && !StringUtils.isBlank(AppState.Dispositivo.crash_report_server)) {
                String[] sfp_ServerArray = AppState.Dispositivo.crash_report_server.split(";");
                if (index < sfp_ServerArray.length)
                    return sfp_ServerArray[index];
            }

            return null;
        }
    }

    public static class Ftp {
        private static String ServerAddress = "www.customer.example";
        private static String User = "FTP_USER";
        private static String Password = "FTP_PASSWORD";

        public static String getServerAddress() {
            String sfp_ServerAddress = getFtpInfo(0);
            if (sfp_ServerAddress != null)
                return sfp_ServerAddress;

            return ServerAddress;
        }

        public static String getUser() {
            String sfp_User = getFtpInfo(1);
            if (sfp_User != null)
                return sfp_User;

            return User;
        }

        public static String getPassword() {
            String sfp_Password = getFtpInfo(2);
            if (sfp_Password != null)
                return sfp_Password;

            return Password;
        }

        /**
         * Same host;user;password layout as in CrashReport, but read from ftp_server, and the host
         * has no system-property step.
         */
        private static String getFtpInfo(int index) {
            if (AppState.Dispositivo != null && !StringUtils.isBlank(AppState.Dispositivo.ftp_server)) {
                String[] sfp_ServerArray = AppState.Dispositivo.ftp_server.split(";");
                if (index < sfp_ServerArray.length)
                    return sfp_ServerArray[index];
            }

            return null;
        }
    }
}
