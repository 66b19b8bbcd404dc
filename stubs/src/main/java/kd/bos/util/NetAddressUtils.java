// Stand-in for the host platform's network address utilities.
package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetAddressUtils {

    /** The local host's address, or 127.0.0.1 when it cannot be resolved. */
    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
