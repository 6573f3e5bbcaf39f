/*
 * Runs the proxy core as a foreground VPN service. A start intent with a config shows a
 * notification, sets up libbox once per process, replaces any existing CommandServer and starts
 * the core on a daemon thread. A stop intent, a permission revoke or the core's serviceStop
 * callback all go through stopVpn. Status lives in volatile companion fields shared across the
 * process. The worker writes success or failure only while running is true and server still refers
 * to the worker's own instance.
 */
package com.bribenix.accel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.util.Log

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.SystemProxyStatus

/**
 * 林汐加速 VPN 服务：接收 sing-box 配置，通过 libbox(gomobile) 启动内核，
 * 经 PlatformInterface 建立 TUN 接管设备流量，并作为前台服务常驻通知。
 */
class BribenixVpnService : VpnService() {

    /**
     * Set to null whenever the core is stopped or replaced; the worker compares it by identity
     * with its own server.
     */
    private var server: CommandServer? = null
    private var platformIface: BribenixPlatform? = null
    /**
     * stopVpn joins this thread for up to 800 ms.
     */
    private var worker: Thread? = null

    /**
     * Receives callbacks from the core: serviceStop tears the VPN down and debug messages go to
     * the log under TAG plus "/core".
     */
    private val handler = object : CommandServerHandler {
        // 几乎全是 no-op：不使用系统代理 / SSH Agent
        override fun connectSSHAgent(): Int = -1
        override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus().apply {
            available = false; enabled = false
        }
        override fun serviceStop() { stopVpn() }
        override fun serviceReload() {}
        override fun setSystemProxyEnabled(enabled: Boolean) {}
        override fun triggerNativeCrash() {}
        override fun writeDebugMessage(message: String) { Log.i(TAG + "/core", message) }
    }

    override fun onCreate() {
        super.onCreate()
        // 平台初始化失败不让服务崩溃，真正用到时再懒加载。
        try {
            platformIface = BribenixPlatform(this)
        } catch (t: Throwable) {
            Log.e(TAG, "platform init failed", t)
        }
    }

    /**
     * A stop intent never starts the core. When the system restarts the sticky service, the intent
     * is null, so config is null and the service stops itself.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopVpn()
            return START_NOT_STICKY
        }
        val config = intent?.getStringExtra(EXTRA_CONFIG)
        // When the intent has no name, the node is labelled with this default for the notification
        // and status.
        val name = intent?.getStringExtra(EXTRA_NAME) ?: "节点"
        if (config.isNullOrEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // 先立即挂前台通知，再启动内核
        startForeground(NOTIF_ID, buildNotification("正在连接…", name))
        startVpn(config, name)
        return START_STICKY
    }

    /**
     * The flag lives in the companion, so setup runs once per process even across service
     * instances. It is set only after Libbox.setup returns, so a setup that throws is tried again
     * on the next start.
     */
    private fun setupLibbox() {
        if (libboxReady) return
        val opts = SetupOptions()
        opts.basePath = filesDir.absolutePath + "/libbox"
        opts.workingPath = filesDir.absolutePath
        opts.tempPath = cacheDir.absolutePath
        opts.fixAndroidStack = true
        Libbox.setup(opts)
        libboxReady = true
    }

    private fun startVpn(config: String, nodeName: String) {
        // 先确保内核就绪，再处理 server
        try { setupLibbox() } catch (t: Throwable) { fail("内核初始化失败", t); return }

        // Any previous core is shut down before a new server replaces it, and its worker no longer
        // finds it in server. Close errors are ignored so the restart goes ahead.
        try {
            server?.let {
                server = null
                try { it.closeService() } catch (_: Throwable) {}
                it.close()
            }
        } catch (_: Throwable) {}
        // Reuses the instance from onCreate, or creates one here if construction failed there.
        val iface = platformIface ?: BribenixPlatform(this).also { platformIface = it }
        val s = CommandServer(handler, iface)
        server = s

        // State is set before the worker starts, so readers see "connecting" at once.
        running = true
        startTime = System.currentTimeMillis()
        activeNode = nodeName
        lastError = ""
        statusText = "正在连接 $nodeName"

        // The daemon thread lets onStartCommand return immediately and does not keep the process
        // alive by itself.
        worker = Thread {
            try {
                s.start()
                s.startOrReloadService(config, OverrideOptions())
                // 内核启动后即返回；若已被主动停止则 running 已被置 false；被新的启动替换时 server 已不是 s
                if (running && server === s) {
                    statusText = "已连接 $nodeName"
                    updateNotification("已连接", nodeName)
                }
            } catch (t: Throwable) {
                // Errors after stopVpn has cleared running, or after a new start replaced this
                // server, are dropped silently.
                if (running && server === s) fail("连接中断", t)
            }
        }.apply { isDaemon = true; start() }
    }

    /**
     * Can run on the worker thread as well as the main thread. It records the error, closes the
     * server with close() only, and stops the service.
     */
    private fun fail(msg: String, t: Throwable) {
        Log.e(TAG, msg, t)
        // With a null exception message, lastError becomes msg and statusText becomes msg followed
        // by "：" and nothing else.
        lastError = t.message ?: msg
        statusText = "$msg：${t.message ?: ""}"
        running = false
        try { server?.close() } catch (_: Throwable) {}
        server = null
        stopForegroundCompat()
        stopSelf()
    }

    /**
     * running is cleared first so that a worker finishing late drops its result. The server is
     * cleared before the join, so the worker's identity check also fails.
     */
    private fun stopVpn() {
        running = false
        statusText = "已断开"
        try { server?.closeService() } catch (_: Throwable) {}
        try { server?.close() } catch (_: Throwable) {}
        server = null
        // 给 sing-box 一点收尾时间，再降级前台
        try { worker?.join(800) } catch (_: Throwable) {}
        stopForegroundCompat()
        stopSelf()
    }

    @Suppress("DEPRECATION")
    private fun stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also removes the notification.
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
    }

    /**
     * Called when the user revokes VPN permission or another VPN app takes over.
     */
    override fun onRevoke() {
        stopVpn()
        super.onRevoke()
    }

    /**
     * Performs the same teardown as stopVpn but skips the worker join and stopSelf, since the
     * service is already being destroyed.
     */
    override fun onDestroy() {
        running = false
        try { server?.closeService() } catch (_: Throwable) {}
        try { server?.close() } catch (_: Throwable) {}
        server = null
        super.onDestroy()
    }

    // ---- 前台通知 ----
    private fun buildNotification(status: String, node: String): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an existing id does not reset it, so repeating this on each
        // build leaves the user's channel settings in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL_ID, "林汐加速状态", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
        // Request codes 0 and 1 keep the two PendingIntents distinct. FLAG_IMMUTABLE is required
        // on newer Android versions.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The "断开" action returns to onStartCommand with ACTION_STOP.
        val stop = PendingIntent.getService(
            this, 1, Intent(this, BribenixVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL_ID)
        else @Suppress("DEPRECATION") Notification.Builder(this)
        return builder
            .setContentTitle("林汐加速")
            .setContentText(if (node.isBlank()) status else "$status · $node")
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "断开", stop)
            .build()
    }

    /**
     * Posting under NOTIF_ID replaces the foreground notification in place. Failures are ignored
     * because only the displayed text changes.
     */
    private fun updateNotification(status: String, node: String) {
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, buildNotification(status, node))
        } catch (_: Throwable) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "com.bribenix.accel.START"
        const val ACTION_STOP = "com.bribenix.accel.STOP"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_NAME = "name"
        private const val TAG = "BribenixAccel"
        private const val CHANNEL_ID = "bribenix_vpn"
        private const val NOTIF_ID = 1001

        // 进程内共享的运行状态
        @Volatile var running: Boolean = false
        /**
         * Milliseconds at the last start; stopping does not reset it.
         */
        @Volatile var startTime: Long = 0L
        @Volatile var statusText: String = "未连接"
        @Volatile var activeNode: String = ""
        @Volatile var lastError: String = ""

        /**
         * Shared across service instances in the process; see setupLibbox.
         */
        @Volatile var libboxReady = false
    }
}
