package com.bribenix.accel

import android.app.Activity
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/**
 * 启动命令（见 README）：mvn test -Dtest=Launch [-Dsub=URL] [-Dtaps="文字,文字,…"]。
 * 在 Robolectric 中打开 MainActivity，只替宿主系统做它那一份：运行 activity 启动的服务并把之后的
 * intent（包括通知里的“断开”）交给它，服务自行停止后销毁它，让主线程 looper 运转。
 * 每一步之后打印屏幕文字和已发出的通知。类名不以 Test 结尾，普通测试不运行它。
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    private var service: ServiceController<BribenixVpnService>? = null
    private var startId = 0

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        System.getProperty("sub")?.let { url -> views(activity).filterIsInstance<EditText>().first().setText(url) }
        step(activity, "启动")
        for (label in System.getProperty("taps", "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            val view = views(activity).firstOrNull { it is TextView && it.hasOnClickListeners() && it.text.toString() == label }
            val action = notifications(activity).flatMap { it.actions.orEmpty().asList() }.firstOrNull { it.title == label }
            when {
                view != null -> view.performClick()
                action != null -> action.actionIntent.send()
                else -> println("找不到可点按的“$label”")
            }
            step(activity, "点按 $label")
        }
    }

    private fun step(activity: Activity, title: String) {
        repeat(15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            host(activity)
            Thread.sleep(100)
        }
        println("== $title")
        for (v in views(activity).filterIsInstance<TextView>()) when {
            v is Button -> println("[${v.text}]")
            v is EditText -> println("<${v.text}>")
            v.text.isNotEmpty() -> println(v.text)
        }
        for (n in notifications(activity)) println("通知：${n.extras.getCharSequence("android.title")} | " +
            "${n.extras.getCharSequence("android.text")}" + n.actions.orEmpty().joinToString("") { " [${it.title}]" })
    }

    private fun host(activity: Activity) {
        // 系统的 VPN 授权对话框：用户同意，此后 prepare 返回 null
        shadowOf(activity).nextStartedActivityForResult?.let {
            println("（系统 VPN 授权：同意）")
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
        while (true) {
            val intent = shadowOf(activity.application).nextStartedService ?: break
            val c = service ?: Robolectric.buildService(BribenixVpnService::class.java, intent).create().also { service = it }
            c.get().onStartCommand(intent, 0, ++startId)
        }
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
    }

    private fun notifications(activity: Activity) =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    private fun views(activity: Activity): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) { out.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(activity.window.decorView)
        return out
    }
}
