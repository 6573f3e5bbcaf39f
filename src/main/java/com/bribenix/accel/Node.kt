package com.bribenix.accel

import org.json.JSONObject
import java.net.URLDecoder

/** 单个节点 + 生成 sing-box 出站 */
data class Node(
    val name: String,
    val type: String,            // vless | hysteria2
    val server: String,
    val port: Int,
    // VLESS
    val uuid: String = "",
    val flow: String = "",
    val security: String = "tls", // security=none 时不启用 TLS
    val sni: String = "",
    val publicKey: String = "",  // Reality pbk
    val shortId: String = "",    // Reality sid
    val fingerprint: String = "chrome", // uTLS 指纹（对标链接的 fp=）
    // Hysteria2
    val password: String = "",
    val obfsType: String = "",
    val obfsPassword: String = "",
    val insecure: Boolean = true,// 默认不校验证书
) {
    /**
     * Empty optional fields are left out rather than written as "". A type other than vless or
     * hysteria2 gets only type, tag, server and server_port.
     */
    fun outbound(): JSONObject {
        val o = JSONObject()
        o.put("type", type)
        o.put("tag", "proxy")
        o.put("server", server)
        o.put("server_port", port)
        when (type) {
            "vless" -> {
                o.put("uuid", uuid)
                if (flow.isNotEmpty()) o.put("flow", flow)
                // The tls object is built even when security is "none", but it is attached only at
                // the end. Reality is added only when publicKey is non-empty.
                val tls = JSONObject().put("enabled", true)
                if (sni.isNotEmpty()) tls.put("server_name", sni)
                if (fingerprint.isNotEmpty())
                    tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", fingerprint))
                if (publicKey.isNotEmpty()) {
                    val r = JSONObject().put("enabled", true).put("public_key", publicKey)
                    if (shortId.isNotEmpty()) r.put("short_id", shortId)
                    tls.put("reality", r)
                }
                // With security=none, a vless outbound has no tls key, so sni, utls and reality
                // are all dropped with it.
                if (security != "none") o.put("tls", tls)
            }
            "hysteria2" -> {
                o.put("password", password)
                if (obfsType.isNotEmpty())
                    o.put("obfs", JSONObject().put("type", obfsType).put("password", obfsPassword))
                // Hysteria2 always gets TLS enabled and ignores the security field. The insecure
                // flag is written explicitly, whether true or false.
                o.put("tls", JSONObject().put("enabled", true).put("insecure", insecure)
                    .also { if (sni.isNotEmpty()) it.put("server_name", sni) })
            }
        }
        return o
    }

    companion object {
        /** 解析 vless:// 或 hysteria2://（hy2://）单条链接；无效返回 null。 */
        fun fromLink(raw: String): Node? {
            val line = raw.trim()
            return try {
                when {
                    line.startsWith("vless://", true) -> vless(line)
                    line.startsWith("hysteria2://", true) -> hy2(line, "hysteria2://")
                    line.startsWith("hy2://", true) -> hy2(line, "hy2://")
                    else -> null
                }
            } catch (_: Throwable) { null }
        }

        /**
         * If decoding fails, dec returns the raw text unchanged. URLDecoder also turns '+' into a
         * space.
         */
        private fun dec(s: String) = try { URLDecoder.decode(s, "UTF-8") } catch (_: Throwable) { s }

        // 按原始查询串拆参数
        private fun query(q: String): Map<String, String> {
            if (q.isEmpty()) return emptyMap()
            val m = HashMap<String, String>()
            // A duplicate key keeps its last value. A pair without '=' maps its key to "". For
            // example, "a=1&b&a=2" gives {a=2, b=""}.
            for (pair in q.split("&")) {
                if (pair.isEmpty()) continue
                val eq = pair.indexOf('=')
                if (eq < 0) m[dec(pair)] = ""
                else m[dec(pair.substring(0, eq))] = dec(pair.substring(eq + 1))
            }
            return m
        }

        // 拆出主体（userinfo@host:port）、参数、备注
        private fun split(link: String, scheme: String): Triple<String, Map<String, String>, String> {
            var s = link.substring(scheme.length)
            var frag = ""
            // The fragment is cut before the query, so a '?' inside the name is not read as a
            // query. The query stays raw here and is decoded pair by pair, so an encoded '&' or
            // '=' inside a value does not split it.
            val h = s.indexOf('#'); if (h >= 0) { frag = dec(s.substring(h + 1)); s = s.substring(0, h) }
            var query = ""
            val q = s.indexOf('?'); if (q >= 0) { query = s.substring(q + 1); s = s.substring(0, q) }
            // For example, "h:443/?sni=x" leaves main as "h:443".
            s = s.trimEnd('/')
            return Triple(s, query(query), frag)
        }

        private fun vless(link: String): Node? {
            val (main, p, frag) = split(link, "vless://")
            // Splitting at the last '@' keeps any earlier '@' inside the credential. A link with
            // no '@' gives null.
            val at = main.lastIndexOf('@'); if (at < 0) return null
            val uuid = dec(main.substring(0, at))
            val hp = main.substring(at + 1)
            // A bracketed IPv6 address such as "[::1]:8443" keeps its brackets in host. A
            // non-numeric or empty port falls back to 443, so "h:" and "h:abc" both give 443. A
            // host with no ':' gives null.
            val colon = hp.lastIndexOf(':'); if (colon < 0) return null
            val host = hp.substring(0, colon)
            val port = hp.substring(colon + 1).toIntOrNull() ?: 443
            // The name falls back to the host when there is no fragment. sni falls back to the
            // "host" parameter.
            return Node(
                name = frag.ifEmpty { host },
                type = "vless",
                server = host,
                port = port,
                uuid = uuid,
                flow = p["flow"] ?: "",
                security = p["security"] ?: "tls",
                sni = p["sni"] ?: p["host"] ?: "",
                publicKey = p["pbk"] ?: "",
                shortId = p["sid"] ?: "",
                fingerprint = p["fp"] ?: "chrome",
            )
        }

        // insecure 未指定时默认校验证书，仅 insecure=1（或 true）时不校验
        private fun hy2(link: String, scheme: String): Node? {
            val (main, p, frag) = split(link, scheme)
            val at = main.lastIndexOf('@'); if (at < 0) return null
            // The password is URL-decoded like the vless uuid.
            val pass = dec(main.substring(0, at))
            val hp = main.substring(at + 1)
            val colon = hp.lastIndexOf(':'); if (colon < 0) return null
            val host = hp.substring(0, colon)
            val port = hp.substring(colon + 1).toIntOrNull() ?: 443
            val obfs = p["obfs"] ?: ""
            return Node(
                name = frag.ifEmpty { host },
                type = "hysteria2",
                server = host,
                port = port,
                sni = p["sni"] ?: "",
                password = pass,
                obfsType = obfs,
                obfsPassword = p["obfs-password"] ?: "",
                insecure = p["insecure"].let { it == "1" || it.equals("true", true) },
            )
        }
    }
}
