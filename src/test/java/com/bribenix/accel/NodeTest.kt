package com.bribenix.accel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NodeTest {
    @Test
    fun vlessRealityLinkAndOutbound() {
        val node = Node.fromLink(" vless://id-1@example.com:8443/?flow=xtls-rprx-vision&sni=s.example&pbk=PK&sid=ab&fp=firefox#%E8%8A%82%E7%82%B9 ")!!
        assertEquals(Node("节点", "vless", "example.com", 8443, uuid = "id-1", flow = "xtls-rprx-vision",
            sni = "s.example", publicKey = "PK", shortId = "ab", fingerprint = "firefox"), node)
        assertEquals("""{"type":"vless","tag":"proxy","server":"example.com","server_port":8443,"uuid":"id-1",""" +
            """"flow":"xtls-rprx-vision","tls":{"enabled":true,"server_name":"s.example",""" +
            """"utls":{"enabled":true,"fingerprint":"firefox"},"reality":{"enabled":true,"public_key":"PK","short_id":"ab"}}}""",
            node.outbound().toString())
        assertFalse(Node.fromLink("vless://id@example.com:80?security=none")!!.outbound().has("tls"))
    }

    @Test
    fun hysteria2AndHy2WithObfs() {
        for (scheme in listOf("hysteria2", "HY2")) {
            val node = Node.fromLink("$scheme://p%40ss@1.2.3.4:8443?sni=s.example&obfs=salamander&obfs-password=op&insecure=1#H")!!
            assertEquals(Node("H", "hysteria2", "1.2.3.4", 8443, sni = "s.example", password = "p@ss",
                obfsType = "salamander", obfsPassword = "op", insecure = true), node)
            assertEquals("""{"type":"hysteria2","tag":"proxy","server":"1.2.3.4","server_port":8443,"password":"p@ss",""" +
                """"obfs":{"type":"salamander","password":"op"},"tls":{"enabled":true,"insecure":true,"server_name":"s.example"}}""",
                node.outbound().toString())
        }
    }

    @Test
    fun insecureOnlyForOneOrTrue() {
        fun insecure(query: String) = Node.fromLink("hy2://p@h:1$query")!!.insecure
        assertTrue(insecure("?insecure=1"))
        assertTrue(insecure("?insecure=True"))
        assertFalse(insecure("?insecure=0"))
        assertFalse(insecure(""))
    }

    @Test
    fun nameFallsBackToHostAndPortTo443() {
        val node = Node.fromLink("vless://id@host.example:")!!
        assertEquals("host.example", node.name)
        assertEquals(443, node.port)
    }

    @Test
    fun linksWithoutUserOrPortOrKnownSchemeGiveNull() {
        assertNull(Node.fromLink("vless://host.example:443"))
        assertNull(Node.fromLink("hy2://p@host.example"))
        assertNull(Node.fromLink("vmess://id@host.example:443"))
    }
}
