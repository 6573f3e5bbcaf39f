/*
 * Builds the JSON config string the VPN service passes to the core: logging, one DNS server, a TUN
 * inbound, the node's outbound followed by a direct outbound, and a route whose final target is
 * the tag "proxy". node.outbound() must therefore produce an outbound tagged "proxy".
 */
package com.bribenix.accel

import org.json.JSONArray
import org.json.JSONObject

/**
 * 根据节点信息生成 sing-box（libbox）配置：TUN 入站 + 单一代理出站 + 默认直连。
 * 出站配置直接由节点模型的 outbound() 产出，route.final 指向代理出站。
 */
object ConfigBuilder {
    fun build(node: Node): String {
        val root = JSONObject()
        // 日志
        root.put("log", JSONObject().put("level", "info").put("timestamp", true))
        // dns：单一 https 服务器
        val dns = JSONObject()
        val servers = JSONArray()
        servers.put(JSONObject().put("type", "https").put("tag", "dns").put("server", "223.5.5.5"))
        dns.put("servers", servers).put("final", "dns")
        root.put("dns", dns)

        // tun 入站
        val tun = JSONObject()
        tun.put("type", "tun").put("tag", "tun-in")
        // These IPv4 and IPv6 addresses reach openTun, where the IPv6 address enables the ::/0
        // route.
        tun.put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
        // auto_route makes openTun add the default routes.
        tun.put("mtu", 9000).put("auto_route", true).put("strict_route", false).put("stack", "mixed")
        root.put("inbounds", JSONArray().put(tun))

        // 出站：代理 + direct
        val outbounds = JSONArray()
        outbounds.put(node.outbound())
        outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))
        root.put("outbounds", outbounds)

        // 路由：默认走代理；sniff 识别域名
        val route = JSONObject().put("final", "proxy").put("auto_detect_interface", true)
        // Sniffing runs as the only rule, so domain names are recovered before traffic falls
        // through to the final proxy outbound.
        route.put("rules", JSONArray().put(JSONObject().put("action", "sniff")))
        root.put("route", route)
        return root.toString()
    }
}
