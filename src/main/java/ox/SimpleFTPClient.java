package ox;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Sends one local file to a remote file on an FTP server, in binary mode, through the JDK's ftp:
 * URL support. The host may carry a port (host:port).
 */
public class SimpleFTPClient {
    private String host, user, password, remoteFile;
    private URLConnection connection;
    private String lastErrorMessage = "";

    public void setHost(String host) { this.host = host; }
    public void setUser(String user) { this.user = user; }
    public void setPassword(String password) { this.password = password; }
    public void setRemoteFile(String remoteFile) { this.remoteFile = remoteFile; }
    public String getLastErrorMessage() { return lastErrorMessage; }

    /** Prepares a binary transfer to the remote file on the host as the user. */
    public boolean connect() {
        try {
            // User and password are URL-encoded so that an '@', ':' or '/' in them cannot split
            // the URL. Host and remote file go in as given. ";type=i" selects image (binary) type.
            connection = new URL("ftp://" + URLEncoder.encode(user, "UTF-8") + ":"
                    + URLEncoder.encode(password, "UTF-8") + "@" + host + "/" + remoteFile + ";type=i")
                    .openConnection();
            return true;
        } catch (IOException e) {
            lastErrorMessage = "FTP connection to " + host + " failed: " + e + "\n";
            return false;
        }
    }

    /** Logs in and sends the bytes of the local file to the remote file. */
    public boolean uploadFile(String localFile) {
        // connect() must have returned true first, or connection is null and the
        // NullPointerException is not caught here. A failure while the stream closes also returns
        // false.
        try (OutputStream out = connection.getOutputStream()) {
            Files.copy(Paths.get(localFile), out);
            return true;
        } catch (IOException e) {
            lastErrorMessage = "FTP upload of " + localFile + " failed: " + e + "\n";
            return false;
        }
    }
}
