/*
 * Stand-in for the device kernel's socket-owner lookup: ConnectivityManager.getConnectionOwnerUid
 * answers from a table the run fills; the rest is Robolectric's ConnectivityManager shadow.
 */
package stubs.device;

import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ConnectivityManager.class)
public class ShadowConnectionOwner extends ShadowConnectivityManager {
    private static final Map<String, Integer> owners = new ConcurrentHashMap<>();

    private static String key(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        return protocol + " " + local.getAddress().getHostAddress() + " " + local.getPort() + " "
                + remote.getAddress().getHostAddress() + " " + remote.getPort();
    }

    /**
     * The socket of protocol (6 TCP, 17 UDP) from local to remote belongs to uid.
     */
    public static void setConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote, int uid) {
        owners.put(key(protocol, local, remote), uid);
    }

    @Implementation(minSdk = Build.VERSION_CODES.Q)
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        Integer uid = owners.get(key(protocol, local, remote));
        return uid == null ? Process.INVALID_UID : uid;
    }

    @Resetter
    public static void reset() {
        ShadowConnectivityManager.reset();
        owners.clear();
    }
}
