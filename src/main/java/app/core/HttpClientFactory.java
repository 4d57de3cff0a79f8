package app.core;

import java.io.IOException;
import java.net.InetAddress;

public class HttpClientFactory {

    public static cc.b_2 createClient() throws IOException {
        return buildClient(       CrashReportServers.crashReportHost(),
                                CrashReportServers.crashReportUser(),
                            CrashReportServers.crashReportPassword());
    }

    private static cc.b_2 buildClient(String host, String user, String password) throws IOException {
        cc.b_2 ftpClient = new cc.b_2();
        ftpClient.l(15000);
        String[] str = host.split("/");
        ftpClient.c(InetAddress.getByName(str[0]));
        ftpClient.k0(user, password);
        // Binary file type
        ftpClient.n0(2);
        ftpClient.b0();
        if(str.length > 1) {
            String dir = str[1];
            if(dir != null && dir.length() > 0) {
                ftpClient.Z("/"+str[1]);
            }
        }
        return ftpClient;
    }
}
