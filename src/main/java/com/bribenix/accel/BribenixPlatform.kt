/*
 * Implements libbox's PlatformInterface on an Android VpnService: openTun turns the core's
 * TunOptions into a VpnService.Builder and hands the established descriptor to the core.
 * autoDetectInterfaceControl keeps the core's own sockets out of the tunnel, and a default-network
 * callback reports the current interface name and index to the core. closeDefaultInterfaceMonitor
 * unregisters only the callback that startDefaultInterfaceMonitor stored. The remaining members
 * return fixed answers: false, null, empty strings, an empty iterator or a no-op body, or an
 * exception for shell, bridge, auto-redirect and connection-owner requests.
 */
package com.bribenix.accel

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.VpnService

import io.nekohasekai.libbox.AutoRedirectHandler
import io.nekohasekai.libbox.AutoRedirectSession
import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.NetworkInterface

/**
 * libbox 原生层 → Android 系统层的桥接。主要实现：
 * 建立 TUN、接出站保护、感知默认网络变化。其余均按“无能力”返回安全默认值。
 */
class BribenixPlatform(private val service: VpnService) : PlatformInterface {

    /**
     * Holds the registered callback so closeDefaultInterfaceMonitor can unregister that same
     * object.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private var netListener: InterfaceUpdateListener? = null

    override fun openTun(options: TunOptions): Int {
        val b = service.Builder()
        b.setSession("林汐加速").setMtu(options.mtu)
        // One variable is reused for all four address and route iterators.
        var it = options.inet4Address
        while (it.hasNext()) { val p = it.next(); b.addAddress(p.address(), p.prefix()) }
        var inet6 = false
        it = options.inet6Address
        while (it.hasNext()) { val p = it.next(); b.addAddress(p.address(), p.prefix()); inet6 = true }
        it = options.inet4RouteAddress
        while (it.hasNext()) { val p = it.next(); b.addRoute(p.address(), p.prefix()) }
        it = options.inet6RouteAddress
        while (it.hasNext()) { val p = it.next(); b.addRoute(p.address(), p.prefix()) }
        // autoRoute 时添加 IPv4 全路由 0.0.0.0/0，有 IPv6 地址时再加 ::/0
        if (options.autoRoute) b.addRoute("0.0.0.0", 0)
        if (options.autoRoute && inet6) b.addRoute("::", 0)
        val dnsIt = options.dnsServerAddress
        // Empty entries are skipped because an empty string is not a valid address for
        // addDnsServer.
        while (dnsIt.hasNext()) { val s = dnsIt.next(); if (s.isNotEmpty()) b.addDnsServer(s) }

        // 本服务走直连（不进隧道），避免路由环路
        try { b.addDisallowedApplication(service.packageName) } catch (_: Throwable) {}
        b.setBlocking(true)
        // establish() returns null when VPN permission is missing or revoked. That case becomes an
        // exception, which the core sees as a failed start.
        val pfd = b.establish() ?: throw Exception("无法建立虚拟网卡")
        // 交由 libbox 接管 fd
        return pfd.detachFd()
    }

    /**
     * protect() sends the socket through the underlying network instead of the TUN. Without it,
     * the core's outbound connections would route back into its own tunnel.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        service.protect(fd)
    }

    /**
     * Reports once right away so the core has a default interface before any callback fires.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        netListener = listener
        // Without a ConnectivityManager this returns before a callback is stored, so the close
        // call later finds nothing to unregister.
        val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        reportInterface(listener, cm)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { reportInterface(listener, cm) }
            override fun onLost(network: Network) {}
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                reportInterface(listener, cm)
            }
        }
        netCallback = cb
        // If registration fails, the initial report stands and no further updates arrive.
        try { cm.registerDefaultNetworkCallback(cb) } catch (_: Throwable) {}
    }

    /** 上报当前默认网络的接口名/索引，供 libbox 使用。 */
    private fun reportInterface(listener: InterfaceUpdateListener, cm: ConnectivityManager) {
        // Reads the active network fresh on each call instead of using the callback's network
        // argument. A missing network, missing link properties or missing interface name ends the
        // call without a report, and an unknown interface index is sent as 0.
        try {
            val net = cm.activeNetwork ?: return
            val lp = cm.getLinkProperties(net) ?: return
            val name = lp.interfaceName ?: return
            val iface = NetworkInterface.getByName(name)
            listener.updateDefaultInterface(name, iface?.index ?: 0, cm.isActiveNetworkMetered, false)
        } catch (_: Throwable) {}
    }

    /**
     * Calling this a second time finds netCallback null and only clears the fields.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val cb = netCallback
        if (cm != null && cb != null) {
            try { cm.unregisterNetworkCallback(cb) } catch (_: Throwable) {}
        }
        netCallback = null
        netListener = null
    }

    /**
     * The core receives no interface list from the platform; hasNext() is false from the start.
     */
    override fun getInterfaces(): NetworkInterfaceIterator = EmptyNetIterator
    override fun includeAllNetworks(): Boolean = false
    override fun clearDNSCache() {}
    override fun readWIFIState(): WIFIState? = null
    override fun localDNSTransport(): LocalDNSTransport? = null
    override fun underNetworkExtension(): Boolean = false
    /**
     * Returning true is what routes the core's sockets through autoDetectInterfaceControl above.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    override fun usePlatformAutoRedirect(): Boolean = false
    override fun usePlatformBridge(): Boolean = false
    override fun usePlatformShell(): Boolean = false
    override fun openShellSession(user: PlatformUser, command: String, environ: StringIterator, term: String, rows: Int, cols: Int): ShellSession = throw Exception("不支持的操作")
    override fun lookupSFTPServer(): String = ""
    override fun readSystemSSHHostKey(): String = ""
    override fun lookupUser(name: String): PlatformUser = PlatformUser()
    override fun findConnectionOwner(ipProtocol: Int, sourceAddress: String?, sourcePort: Int, destinationAddress: String?, destinationPort: Int): ConnectionOwner = throw Exception("不支持的操作")
    override fun startNeighborMonitor(listener: NeighborUpdateListener) {}
    override fun closeNeighborMonitor(listener: NeighborUpdateListener) {}
    override fun registerMyInterface(name: String?) {}
    override fun checkPlatformShell() {}
    override fun createBridge(options: BridgeOptions): BridgeSession = throw Exception("不支持的操作")
    override fun createAutoRedirect(packageName: ByteArray?, handler: AutoRedirectHandler?): AutoRedirectSession = throw Exception("不支持的操作")
    override fun sendNotification(notification: Notification) {}
    override fun cancelNotification(identifier: String, typeID: Int) {}
    override fun tailscaleHostname(): String = ""

    object EmptyNetIterator : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = false
        override fun next(): io.nekohasekai.libbox.NetworkInterface = io.nekohasekai.libbox.NetworkInterface()
    }
    object EmptyIterator : StringIterator {
        override fun hasNext(): Boolean = false
        override fun len(): Int = 0
        override fun next(): String = ""
    }
}
