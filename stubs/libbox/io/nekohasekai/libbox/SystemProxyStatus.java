// Stand-in for libbox, sing-box's Android library (see README): whether a system proxy is available and on.
package io.nekohasekai.libbox;

public class SystemProxyStatus {
    public boolean available;
    public boolean enabled;
}
