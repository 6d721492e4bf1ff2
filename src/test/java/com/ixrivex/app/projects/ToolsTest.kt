/*
 * Tests of ToolsActivity, opened from the Projects tab's more button: the wallpaper, WHOIS, QQ
 * avatar, QR code and web-page tools against the stand-in backend, their error paths, and the
 * compile-environment check through CompileManager.
 */
package com.ixrivex.app.projects

import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ixrivex.app.Backend
import com.ixrivex.app.MainActivity
import com.ixrivex.app.R
import com.ixrivex.app.ui.editor.ToolsActivity
import com.ixrivex.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToolsTest {

    private lateinit var tools: ToolsActivity

    @Before
    fun openFromProjectsTab() {
        Backend.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        main.supportFragmentManager.findFragmentByTag("f0")!!.requireView()
            .findViewById<View>(R.id.btnMore).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ToolsActivity::class.java.name, intent.component!!.className)
        tools = Robolectric.buildActivity(ToolsActivity::class.java, intent).setup().get()
    }

    private fun <T : View> view(id: Int): T = tools.findViewById(id)

    private fun open(name: String) {
        val list = view<RecyclerView>(R.id.toolsRecyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.tvName).text == name }.performClick()
        assertEquals(name, view<TextView>(R.id.tvTitle).text.toString())
    }

    /** Runs the open tool with the input and waits until the button is free again. */
    private fun run(input: String? = null) {
        if (input != null) view<EditText>(R.id.etInput).setText(input)
        val button = view<Button>(R.id.btnAction)
        button.performClick()
        waitFor { button.isEnabled }
    }

    private fun status() = view<TextView>(R.id.tvStatus).text.toString()
    private fun result() = view<TextView>(R.id.tvResult).text.toString()

    private fun assertImageShown() {
        assertEquals("加载成功", status())
        val image = view<ImageView>(R.id.ivResult)
        assertEquals(View.VISIBLE, image.visibility)
        assertTrue((image.drawable as BitmapDrawable).bitmap.width > 0)
        view<View>(R.id.btnBack).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.toolsRecyclerView).visibility)
    }

    @Test
    fun eachNetworkToolShowsItsResult() {
        open("必应美图")
        assertEquals(View.GONE, view<View>(R.id.inputArea).visibility)
        run()
        assertImageShown()

        open("WHOIS查询")
        run("example.com")
        assertEquals("✅ 执行完成", status())
        assertTrue(result(), result().contains("Registrar: RESERVED-Internet Assigned Numbers Authority"))
        view<View>(R.id.btnBack).performClick()

        open("QQ头像")
        run("123456789")
        assertImageShown()

        open("网址转二维码")
        assertEquals("https://www.baidu.com", view<EditText>(R.id.etInput).text.toString())
        run()
        assertImageShown()

        open("网页爬取")
        run("https://api.xkzil.com/")
        assertTrue(result(), result().contains("<title>示例页面</title>"))
    }

    @Test
    fun toolErrorsAreShownAndTheButtonComesBack() {
        open("WHOIS查询")
        run("")
        assertEquals("请输入域名", ShadowToast.getTextOfLatestToast())
        assertEquals("等待执行...", result())

        open("QQ头像")
        run("12")
        assertEquals("请求失败: HTTP 400", result())
        assertEquals("请求失败", status())

        open("网页爬取")
        run("https://api.xkzil.com/missing")
        assertEquals("请求失败: HTTP 404", result())
        run("not a url")
        assertEquals("错误", status())
        assertTrue(result(), result().startsWith("错误: "))
    }

    @Test
    fun compileEnvironmentCheckReportsAndGuides() {
        open("编译环境")
        assertEquals(View.GONE, view<View>(R.id.inputArea).visibility)
        run()
        val summary = result()
        assertTrue(summary, summary.startsWith("🔧 编译环境状态") && summary.contains("📱 Android SDK: "))
        assertEquals(if (summary.contains("✅ 可以编译 JAR")) "编译环境已就绪" else "需要配置环境", status())
        val button = view<Button>(R.id.btnAction)
        assertEquals("配置环境", button.text.toString())

        // no Android SDK under Termux's home here, so the guide lists what is missing
        button.performClick()
        val guide = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(3, guide.listView.adapter.count)
        guide.listView.performItemClick(null, 2, 2)
        shadowOf(Looper.getMainLooper()).idle()
        val commands = ShadowDialog.getLatestDialog() as AlertDialog
        System.err.println("DBG same=" + (commands === guide) + " showing=" + commands.isShowing + " btn=" + commands.getButton(AlertDialog.BUTTON_POSITIVE)?.text + " toast=" + ShadowToast.getTextOfLatestToast())
        commands.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val clipboard = tools.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("pkg install openjdk-17 -y"))
        assertEquals("✅ 已复制到剪贴板", ShadowToast.getTextOfLatestToast())
    }
}
