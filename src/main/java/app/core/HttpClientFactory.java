/*
 * Builds a connected, logged-in FTP client in passive mode from the CrashReport server address and
 * credentials.
 */
package app.core;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTPClient;

import it.fenletec.gea5.common.ServerAddress.CrashReport;

public class HttpClientFactory {

    public static FTPClient createClient() throws IOException {
        return buildClient(       CrashReport.getServerAddress(),
                                CrashReport.getUser(),
                            CrashReport.getPassword());
    }

    /**
     * The host string may carry one folder after a slash: "ftp.host/reports" connects to ftp.host
     * and changes to "/reports"; segments after the second, as in "ftp.host/a/b", are ignored.
     */
    private static FTPClient buildClient(String host, String user, String password) throws IOException {
        FTPClient ftpClient = new FTPClient();
        ftpClient.setConnectTimeout(15000);
        // FTP port 21 unless the system property "gea.crash_report_port" names another (e.g. a local server)
        ftpClient.setDefaultPort(Integer.getInteger("gea.crash_report_port", 21));
        String[] str = host.split("/");
        ftpClient.connect(InetAddress.getByName(str[0]));
        ftpClient.login(user, password);
        // Binary file type
        ftpClient.setFileType(2);
        ftpClient.enterLocalPassiveMode();
        // A trailing slash, as in "ftp.host/", splits to one element, so no directory change
        // happens.
        if(str.length > 1) {
            String dir = str[1];
            if(dir != null && dir.length() > 0) {
                ftpClient.changeWorkingDirectory("/"+str[1]);
            }
        }
        return ftpClient;
    }
}
