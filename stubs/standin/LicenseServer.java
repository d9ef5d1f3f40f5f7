package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Stand-in for the licence server: a loopback address where nothing listens, so every download is
 * refused.
 */
public class LicenseServer {

    public static String refusingUrl() {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + probe.getLocalPort() + "/rdnidlib.dls";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
