// Stand-in for libbox, sing-box's Android library (see README): what the core asks of the platform.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean includeAllNetworks();

    void clearDNSCache();

    WIFIState readWIFIState();

    LocalDNSTransport localDNSTransport();

    boolean underNetworkExtension();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean usePlatformAutoRedirect();

    boolean usePlatformBridge();

    boolean usePlatformShell();

    ShellSession openShellSession(PlatformUser user, String command, StringIterator environ, String term, int rows, int cols) throws Exception;

    String lookupSFTPServer() throws Exception;

    String readSystemSSHHostKey() throws Exception;

    PlatformUser lookupUser(String name) throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void registerMyInterface(String name);

    void checkPlatformShell() throws Exception;

    BridgeSession createBridge(BridgeOptions options) throws Exception;

    AutoRedirectSession createAutoRedirect(byte[] packageName, AutoRedirectHandler handler) throws Exception;

    void sendNotification(Notification notification) throws Exception;

    void cancelNotification(String identifier, int typeID) throws Exception;

    String tailscaleHostname();
}
