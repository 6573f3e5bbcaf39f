// Stand-in for libbox, sing-box's Android library (see README): the platform's network interfaces.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
