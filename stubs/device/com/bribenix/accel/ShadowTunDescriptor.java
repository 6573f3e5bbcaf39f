// Stand-in for the system's VPN device under Robolectric (see README), listed in
// robolectric.properties: the TUN descriptor stays open when it is detached, and adoptFd hands it
// back by its number, as the kernel's descriptor table does.
package com.bribenix.accel;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    private static final Map<Integer, ParcelFileDescriptor> detached = new ConcurrentHashMap<>();

    @RealObject private ParcelFileDescriptor self;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        detached.put(fd, self);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        return detached.remove(fd);
    }
}
