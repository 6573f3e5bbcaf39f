/*
 * Holds the subscription address, a fallback node list, and parsing of subscription bodies into
 * nodes. BUILTIN passes each link through Node.fromLink and listOfNotNull, so a link that does not
 * parse is simply left out.
 */
package com.bribenix.accel

import android.util.Base64

/** 订阅地址 + 内置兜底节点 */
object Sub {
    const val DEFAULT_URL = "https://sub.example/api/sub.php?token=YOUR_SUB_TOKEN"

    /**
     * 内置兜底线路（尚未拉到订阅时也能直连）：
     * 一条 VLESS Reality，一条 Hysteria2。解析容错：单条失败只丢自己。
     */
    val BUILTIN: List<Node> = listOfNotNull(
        Node.fromLink("vless://00000000-0000-0000-0000-000000000000@203.0.113.10:8443?type=tcp&security=reality&sni=www.microsoft.com&fp=chrome&pbk=YOUR_REALITY_PUBLIC_KEY&sid=YOUR_SHORT_ID&flow=xtls-rprx-vision#示例线路 · Reality"),
        Node.fromLink("hysteria2://YOUR_HY2_PASSWORD@203.0.113.10:443?sni=www.bing.com&insecure=1&obfs=salamander&obfs-password=YOUR_OBFS_PASSWORD#示例线路 · Hysteria2"),
    )

    /**
     * 订阅正文→节点列表。支持两种形态：
     *  - 明文多行（每行一条 vless:// / hysteria2://）；
     *  - 整体 Base64（解码后按行解析）。
     * 无法解析的行被跳过，不抛错。
     */
    fun parseSubscription(body: String): List<Node> {
        var text = body.trim()
        // 含协议直接是明文；否则尝试整体 Base64 解码；解码失败则退回原文
        if (!text.contains("://")) {
            // If the decode throws, text stays as the original. Its lines then normally fail
            // fromLink, and the result is an empty list.
            try { text = String(Base64.decode(text, Base64.DEFAULT), Charsets.UTF_8) } catch (_: Throwable) {}
        }
        val out = ArrayList<Node>()
        // Splitting only on "\n" is enough, because fromLink trims each line, which removes a
        // trailing "\r". Blank lines give null and are skipped.
        for (line in text.split("\n")) Node.fromLink(line)?.let { out.add(it) }
        return out
    }
}
