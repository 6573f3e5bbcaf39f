package com.bribenix.accel

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Base64

class ConfigTest {
    @Test
    fun buildsTunInboundProxyAndDirectOutboundsAndRoute() {
        val node = Sub.BUILTIN[1]
        val config = JSONObject(ConfigBuilder.build(node))
        val tun = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("tun", tun.getString("type"))
        val address = tun.getJSONArray("address")
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126"), listOf(address.getString(0), address.getString(1)))
        assertEquals(9000, tun.getInt("mtu"))
        assertEquals(true, tun.getBoolean("auto_route"))
        val outbounds = config.getJSONArray("outbounds")
        assertEquals(node.outbound().toString(), outbounds.getJSONObject(0).toString())
        assertEquals("""{"type":"direct","tag":"direct"}""", outbounds.getJSONObject(1).toString())
        assertEquals("proxy", config.getJSONObject("route").getString("final"))
        val dns = config.getJSONObject("dns")
        assertEquals(dns.getJSONArray("servers").getJSONObject(0).getString("tag"), dns.getString("final"))
    }

    @Test
    fun parsesPlainAndBase64SubscriptionsSkippingJunk() {
        val body = "vless://a@h1:1#A\r\n\njunk line\nhy2://b@h2:2#B\n"
        val nodes = Sub.parseSubscription(body)
        assertEquals(listOf("A", "B"), nodes.map { it.name })
        assertEquals(nodes, Sub.parseSubscription(Base64.getEncoder().encodeToString(body.toByteArray())))
    }
}
