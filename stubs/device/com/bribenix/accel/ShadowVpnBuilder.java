// Stand-in for the system's VPN device under Robolectric (see README), listed in
// robolectric.properties: establish() hands out a file standing for the TUN once the app is prepared.
package com.bribenix.accel;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** What the last established builder was given: session, MTU, addresses, routes, DNS, apps. */
    public static VpnConfig lastConfig;

    @RealObject private VpnService.Builder real;

    // Android parses these addresses with InetAddress.parseNumericAddress, which the JVM lacks.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws Exception {
        return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws Exception {
        return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws Exception {
        return real.addDnsServer(InetAddress.getByName(address));
    }

    // Android asks the package service, which Robolectric does not run, whether the app exists.
    @Implementation
    protected void verifyApp(String packageName) throws Exception {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        VpnConfig config = ReflectionHelpers.getField(real, "mConfig");
        config.addresses = ReflectionHelpers.getField(real, "mAddresses");
        config.routes = ReflectionHelpers.getField(real, "mRoutes");
        lastConfig = config;
        // As on Android, an app that the user has not prepared gets no interface.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
