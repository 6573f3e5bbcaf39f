package com.bribenix.accel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val linkB = "hy2://pw@127.0.0.1:8444?obfs=salamander&obfs-password=x#节点B"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/sub") { respond(it, "vless://id@127.0.0.1:8443?pbk=K#节点A\nnot a link\n$linkB\n") }
        createContext("/empty") { respond(it, "not a link\n") }
        start()
    }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = activity.application

    private fun respond(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @After
    fun stopServer() = server.stop(0)

    private fun views(): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) { out.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(activity.window.decorView)
        return out
    }

    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    private fun tap(label: String) = views().first { it is TextView && it.text.toString() == label }.performClick()

    private fun update(path: String, done: String) {
        views().filterIsInstance<EditText>().first().setText("http://127.0.0.1:${server.address.port}$path")
        tap("更新订阅")
        repeat(250) { shadowOf(Looper.getMainLooper()).idle(); if (done in texts()) return; Thread.sleep(20) }
        fail("no \"$done\" in ${texts()}")
    }

    @Test
    fun updateChooseConnectShowsStatusAndDisconnect() {
        ShadowVpnService.setPrepareResult(null)
        update("/sub", "节点B")
        assertTrue("节点A" in texts() && Sub.BUILTIN[0].name !in texts())
        tap("节点B")
        tap("连接")
        val start = shadowOf(app).nextStartedService
        assertEquals(BribenixVpnService.ACTION_START, start.action)
        assertEquals("节点B", start.getStringExtra(BribenixVpnService.EXTRA_NAME))
        assertEquals(ConfigBuilder.build(Node.fromLink(linkB)!!), start.getStringExtra(BribenixVpnService.EXTRA_CONFIG))

        val service = Robolectric.buildService(BribenixVpnService::class.java, start).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(texts().toString(), texts().any { it.contains("节点：节点B") })
        tap("断开连接")
        val stop = shadowOf(app).nextStartedService
        assertEquals(BribenixVpnService.ACTION_STOP, stop.action)
        service.onStartCommand(stop, 0, 2)
    }

    @Test
    fun failedOrEmptyUpdateKeepsBuiltinList() {
        update("/empty", "订阅中没有可用节点")
        server.stop(0)
        update("/sub", "订阅更新失败")
        assertTrue(texts().containsAll(Sub.BUILTIN.map { it.name }))
    }

    @Test
    fun connectWaitsForVpnConsent() {
        ShadowVpnService.setPrepareResult(Intent("consent"))
        tap("连接")
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)
        tap("连接")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(Sub.BUILTIN[0].name, shadowOf(app).nextStartedService.getStringExtra(BribenixVpnService.EXTRA_NAME))
    }
}
