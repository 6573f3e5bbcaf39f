// Stand-in for libbox, sing-box's Android library (see README): an address with its prefix length.
package io.nekohasekai.libbox;

public class RoutePrefix {
    private final String address;
    private final int prefix;

    public RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
