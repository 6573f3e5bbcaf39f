// Stand-in for libbox, sing-box's Android library (see README): what the TUN is built with, read from the config's tun inbound.
package io.nekohasekai.libbox;

public class TunOptions {
    public int mtu;
    public boolean autoRoute;
    public RoutePrefixIterator inet4Address;
    public RoutePrefixIterator inet6Address;
    public RoutePrefixIterator inet4RouteAddress;
    public RoutePrefixIterator inet6RouteAddress;
    public StringIterator dnsServerAddress;
}
