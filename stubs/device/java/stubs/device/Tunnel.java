/*
 * Stand-in for the device's VPN interface: the tunnel that VpnService.Builder.establish() hands
 * out is one end of a packet socket pair made by the tunnel stand-in's native library
 * (stubs/native), and the run keeps the other end together with the configuration it was given.
 */
package stubs.device;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tunnel {
    private static final List<Tunnel> established = Collections.synchronizedList(new ArrayList<>());

    static {
        System.loadLibrary("blackhole");
    }

    public final String session;
    public final int mtu;
    public final List<String> addresses;
    public final List<String> routes;
    public final List<String> dnsServers;
    public final List<String> disallowedApplications;

    private final ParcelFileDescriptor tun;
    private final ParcelFileDescriptor peer;
    private final FileOutputStream out;

    private static native void pair(FileDescriptor tun, FileDescriptor peer) throws IOException;

    Tunnel(String session, int mtu, List<String> addresses, List<String> routes, List<String> dnsServers,
           List<String> disallowedApplications) throws IOException {
        this.session = session;
        this.mtu = mtu;
        this.addresses = addresses;
        this.routes = routes;
        this.dnsServers = dnsServers;
        this.disallowedApplications = disallowedApplications;
        // Two descriptors the ParcelFileDescriptor shadow can hand out and close; the native side
        // then puts the two ends of the socket pair onto them.
        tun = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        peer = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        pair(tun.getFileDescriptor(), peer.getFileDescriptor());
        out = new FileOutputStream(peer.getFileDescriptor());
        established.add(this);
    }

    ParcelFileDescriptor getTun() {
        return tun;
    }

    /**
     * The tunnel established last, or null.
     */
    public static Tunnel last() {
        synchronized (established) {
            return established.isEmpty() ? null : established.get(established.size() - 1);
        }
    }

    public static List<Tunnel> all() {
        synchronized (established) {
            return new ArrayList<>(established);
        }
    }

    /**
     * Writes one IP packet into the tunnel, as an app on the device sends it.
     */
    public void write(byte[] packet) throws IOException {
        out.write(packet);
    }

    /**
     * True once the app has closed its end.
     */
    public boolean isClosed() {
        try {
            tun.getFd();
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    static void reset() {
        for (Tunnel tunnel : all()) {
            try {
                tunnel.peer.close();
            } catch (IOException ignored) {
            }
        }
        established.clear();
    }
}
