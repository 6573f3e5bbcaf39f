package com.bribenix.accel

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import io.nekohasekai.libbox.InterfaceUpdateListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val node = Sub.BUILTIN[0]

    private fun intent(action: String) = Intent(app, BribenixVpnService::class.java).setAction(action)

    private fun start(intent: Intent) =
        Robolectric.buildService(BribenixVpnService::class.java, intent).create().startCommand(0, 1).get()

    private fun startIntent(node: Node) = intent(BribenixVpnService.ACTION_START)
        .putExtra(BribenixVpnService.EXTRA_CONFIG, ConfigBuilder.build(node))
        .putExtra(BribenixVpnService.EXTRA_NAME, node.name)

    private fun waitFor(condition: () -> Boolean) {
        repeat(250) { if (condition()) return; Thread.sleep(20) }
        fail("timed out")
    }

    @Test
    fun startRunsNodeOnTunFromItsConfigRestartKeepsRunningAndStopTearsDown() {
        ShadowVpnService.setPrepareResult(null)
        ShadowVpnBuilder.lastConfig = null
        val service = start(startIntent(node))
        waitFor { BribenixVpnService.statusText == "已连接 ${node.name}" }
        val notice = shadowOf(service).lastForegroundNotification
        assertEquals("正在连接… · ${node.name}", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(BribenixVpnService.running)
        assertEquals(node.name, BribenixVpnService.activeNode)
        val tun = ShadowVpnBuilder.lastConfig!!
        assertEquals(9000, tun.mtu)
        assertEquals(listOf("172.19.0.1", "fdfe:dcba:9876::1").map { InetAddress.getByName(it) }, tun.addresses.map { it.address })
        assertEquals(listOf(30, 126), tun.addresses.map { it.prefixLength })
        assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), tun.routes.map { it.destination.toString() })
        assertEquals(listOf("223.5.5.5"), tun.dnsServers)
        assertEquals(listOf(app.packageName), tun.disallowedApplications)

        // A start while running replaces the core and connects the new node.
        ShadowVpnBuilder.lastConfig = null
        val other = Sub.BUILTIN[1]
        service.onStartCommand(startIntent(other), 0, 2)
        waitFor { ShadowVpnBuilder.lastConfig != null && BribenixVpnService.statusText == "已连接 ${other.name}" }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(BribenixVpnService.running)
        assertEquals(other.name, BribenixVpnService.activeNode)
        assertEquals("已连接 · ${other.name}",
            notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        service.onStartCommand(intent(BribenixVpnService.ACTION_STOP), 0, 3)
        assertFalse(BribenixVpnService.running)
        assertEquals("已断开", BribenixVpnService.statusText)
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun unpreparedAppGetsNoTunAndStops() {
        ShadowVpnService.setPrepareResult(Intent())
        val service = start(startIntent(node))
        waitFor { shadowOf(service).isStoppedBySelf }
        assertFalse(BribenixVpnService.running)
        assertTrue(BribenixVpnService.lastError, BribenixVpnService.lastError.contains("无法建立虚拟网卡"))
        assertTrue(BribenixVpnService.statusText.startsWith("连接中断"))
    }

    @Test
    fun intentWithoutConfigStopsService() {
        val service = start(intent(BribenixVpnService.ACTION_START))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun monitorReportsDefaultInterfaceOnStartAndLinkChangeThenUnregisters() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        shadowOf(cm).setLinkProperties(network, LinkProperties().apply { interfaceName = "wlan0" })
        val platform = BribenixPlatform(Robolectric.buildService(BribenixVpnService::class.java).create().get())
        val registered = shadowOf(cm).networkCallbacks.size
        val seen = ArrayList<String>()
        val listener = InterfaceUpdateListener { name, _, _, _ -> seen.add(name) }
        platform.startDefaultInterfaceMonitor(listener)
        val changed = LinkProperties().apply { interfaceName = "rmnet0" }
        shadowOf(cm).setLinkProperties(network, changed)
        shadowOf(cm).networkCallbacks.forEach { it.onLinkPropertiesChanged(network, changed) }
        assertEquals(listOf("wlan0", "rmnet0"), seen)
        platform.closeDefaultInterfaceMonitor(listener)
        assertEquals(registered, shadowOf(cm).networkCallbacks.size)
    }
}
