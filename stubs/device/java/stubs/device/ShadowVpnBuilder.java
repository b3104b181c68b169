/*
 * Stand-in for the device's VPN: establish() gives the app one end of a socket pair as its tunnel
 * (see Tunnel) and records the addresses, routes, DNS servers, MTU, session and disallowed apps
 * the app's VpnService.Builder was given. The builder's other methods run as on the device; those
 * taking an address as text parse it here, as the JDK lacks Android's InetAddress.parseNumericAddress.
 */
package stubs.device;

import android.content.pm.PackageManager;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;
import com.google.common.net.InetAddresses;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(InetAddresses.forString(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(InetAddresses.forString(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(InetAddresses.forString(address));
    }

    /**
     * The device checks that the package is installed.
     */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    /**
     * Null while the app has no VPN consent (VpnService.prepare answers an intent), as on the device.
     */
    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null)
            return null;
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        List<String> addresses = new ArrayList<>();
        for (LinkAddress address : ReflectionHelpers.<List<LinkAddress>>getField(realBuilder, "mAddresses"))
            addresses.add(address.toString());
        List<String> routes = new ArrayList<>();
        for (RouteInfo route : ReflectionHelpers.<List<RouteInfo>>getField(realBuilder, "mRoutes"))
            routes.add(route.getDestination().toString());
        try {
            return new Tunnel(config.session, config.mtu, addresses, routes, new ArrayList<>(config.dnsServers),
                    config.disallowedApplications == null ? new ArrayList<>() : new ArrayList<>(config.disallowedApplications)).getTun();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Resetter
    public static void reset() {
        Tunnel.reset();
    }
}
