// Stand-in for libbox, sing-box's Android library (see README): the app's answers to the core.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    int connectSSHAgent() throws Exception;

    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void serviceStop() throws Exception;

    void serviceReload() throws Exception;

    void setSystemProxyEnabled(boolean enabled) throws Exception;

    void triggerNativeCrash() throws Exception;

    void writeDebugMessage(String message);
}
