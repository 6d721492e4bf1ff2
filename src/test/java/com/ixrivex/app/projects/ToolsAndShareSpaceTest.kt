/*
 * Tests of the Projects tab's screens that reach the stand-in backend: ToolsActivity (with the
 * CompileManager check), ShareSpaceActivity and UploadProjectActivity. Setup registers users with
 * register.php straight over HTTP and logs them in with UserSession.login as LoginActivity does.
 */
package com.ixrivex.app.projects

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixrivex.app.Backend
import com.ixrivex.app.MainActivity
import com.ixrivex.app.R
import com.ixrivex.app.ui.auth.LoginActivity
import com.ixrivex.app.ui.editor.ProfileActivity
import com.ixrivex.app.ui.editor.ShareSpaceActivity
import com.ixrivex.app.ui.editor.ToolsActivity
import com.ixrivex.app.ui.editor.UploadProjectActivity
import com.ixrivex.app.utils.UserSession
import com.ixrivex.app.postToBackend
import com.ixrivex.app.uploadProject
import com.ixrivex.app.waitFor
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile

/**
 * Each test starts the backend first; the tools screen is opened at most once per test and reused,
 * with back pressed between tools to return to its list.
 */
@RunWith(RobolectricTestRunner::class)
class ToolsAndShareSpaceTest {

    @Before
    fun startBackend() = Backend.start()

    private lateinit var tools: ToolsActivity

    /**
     * Generic, so the caller picks the view type at the call site, as in view<Button>.
     */
    private fun <T : View> view(id: Int): T = tools.findViewById(id)

    private fun open(name: String) {
        // The tools screen is built on the first call only; later calls rely on btnBack having
        // returned it to the tool list.
        if (!::tools.isInitialized) tools = openFromTab(R.id.btnMore, ToolsActivity::class.java)
        // Tapping a tool's row must show that tool's name as the title.
        rows(view(R.id.toolsRecyclerView)).first { it.text(R.id.tvName) == name }.performClick()
        assertEquals(name, view<TextView>(R.id.tvTitle).text.toString())
    }

    /** Runs the open tool with the input and waits until the button is free again. */
    private fun run(input: String? = null) {
        if (input != null) view<EditText>(R.id.etInput).setText(input)
        val button = view<Button>(R.id.btnAction)
        button.performClick()
        // The action button is disabled while a tool runs, so its return to enabled marks the end
        // of the run; the longer limit leaves room for network and compile checks.
        waitFor(60000) { button.isEnabled }
    }

    private fun status() = view<TextView>(R.id.tvStatus).text.toString()
    private fun result() = view<TextView>(R.id.tvResult).text.toString()

    /**
     * An image tool passes when the status, the image's visibility and a non-empty bitmap all
     * agree; back is then pressed so the next open finds the list.
     */
    private fun assertImageShown() {
        assertEquals("加载成功", status())
        val image = view<ImageView>(R.id.ivResult)
        assertEquals(View.VISIBLE, image.visibility)
        assertTrue((image.drawable as BitmapDrawable).bitmap.width > 0)
        view<View>(R.id.btnBack).performClick()
    }

    @Test
    fun networkToolsShowResults() {
        open("必应美图")
        run()
        assertImageShown()

        open("WHOIS查询")
        run("example.com")
        assertEquals("✅ 执行完成", status())
        // The WHOIS result must hold the registrar line for example.com.
        assertTrue(result(), result().contains("Registrar: RESERVED-Internet Assigned Numbers Authority"))
        view<View>(R.id.btnBack).performClick()

        open("QQ头像")
        run("123456789")
        assertImageShown()

        open("网址转二维码")
        // The QR tool fills in its input by itself, so run is called without input.
        assertEquals("https://www.baidu.com", view<EditText>(R.id.etInput).text.toString())
        run()
        assertImageShown()

        open("网页爬取")
        run("https://api.xkzil.com/")
        assertTrue(result(), result().contains("<title>示例页面</title>"))
    }

    @Test
    fun toolErrors() {
        open("WHOIS查询")
        // An empty domain is refused with a toast, and the result keeps its initial text.
        run("")
        assertEquals("请输入域名", ShadowToast.getTextOfLatestToast())
        assertEquals("等待执行...", result())

        open("QQ头像")
        run("12")
        // A too-short number makes the server answer 400, which shows in both the result and the
        // status.
        assertEquals("请求失败: HTTP 400", result())
        assertEquals("请求失败", status())

        open("网页爬取")
        // An input that is not a URL makes the result start with the error prefix.
        run("not a url")
        assertEquals("错误", status())
        assertTrue(result(), result().startsWith("错误: "))
    }

    @Test
    fun compileEnvironmentCheck() {
        open("编译环境")
        // The check takes no input, so the input area is hidden.
        assertEquals(View.GONE, view<View>(R.id.inputArea).visibility)
        run()
        val summary = result()
        assertTrue(summary, summary.startsWith("🔧 编译环境状态") && summary.contains("📱 Android SDK: "))
        assertTrue(summary, summary.contains("📦 javac: ✅")) // the machine's JDK 17 prints its version on stdout
        // The status follows the summary: it is ready only when the summary says a JAR can be
        // compiled.
        assertEquals(if (summary.contains("✅ 可以编译 JAR")) "编译环境已就绪" else "需要配置环境", status())
        val button = view<Button>(R.id.btnAction)
        // After the check, the action button is relabelled to open the setup guide.
        assertEquals("配置环境", button.text.toString())

        button.performClick() // no Android SDK in Termux's home here: the guide offers the ways to install
        val ways = (ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        // The guide dialog lists three ways; the third is chosen by position 2.
        assertEquals(true to 3, ways.isShown to ways.count)
        ways.performItemClick(null, 2, 2)
        val commands = (ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).findViewById<TextView>(android.R.id.message)!!
        assertTrue(commands.text.startsWith("# 在 Termux 中执行以下命令"))
        assertTrue(commands.text.contains("\nsdkmanager \"platforms;android-34\" \"build-tools;34.0.0\"\n")) // pasted into a shell
    }

    @Test
    fun toolOpenedWhileAnotherRunsStaysClean() {
        // The environment check, then a WHOIS request, each still running when another tool opens.
        for ((first, next, action) in listOf(Triple("编译环境", "WHOIS查询", "查询"), Triple("WHOIS查询", "网页爬取", "爬取资源"))) {
            // Each round starts the first tool and presses back at once, so that tool is still
            // running when the next one opens.
            open(first)
            view<EditText>(R.id.etInput).setText("example.com")
            view<Button>(R.id.btnAction).performClick()
            view<View>(R.id.btnBack).performClick()
            open(next)
            // Waits until no thread has a ToolsActivity frame on its stack, so the first tool's
            // background work has ended, then idles so that any results it posted are run.
            waitFor(60000) { Thread.getAllStackTraces().values.none { s -> s.any { it.className.startsWith(ToolsActivity::class.java.name) } } }
            idle()
            val button = view<Button>(R.id.btnAction)
            // The late result must not reach the next tool: its button label, enabled state,
            // result and status must all still be at their initial values.
            assertEquals(listOf(action, true, "等待执行...", "就绪"), listOf(button.text.toString(), button.isEnabled, result(), status()))
            view<View>(R.id.btnBack).performClick()
        }
    }

    /**
     * Registers a fresh user whose name nanoTime makes unique, and returns the data object of the
     * reply.
     */
    private fun register(): JSONObject = postToBackend("https://app.backend.example/register.php",
        JSONObject().put("username", "t3_${System.nanoTime()}").put("password", "secret1")).getJSONObject("data")

    /**
     * Turns the JSON user into a map from every key to its value and logs in with that map.
     */
    private fun login(user: JSONObject) = UserSession.login(user.keys().asSequence().associateWith(user::get))

    /**
     * Lazy, so the main activity is built only in tests that go through the tab.
     */
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The screen that the button of the Projects tab opens. */
    private fun <T : Activity> openFromTab(button: Int, type: Class<T>): T {
        // The button must start an activity of the expected class, which is then built from that
        // same intent.
        main.supportFragmentManager.findFragmentByTag("f0")!!.requireView().findViewById<View>(button).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun openShareSpace() = openFromTab(R.id.btnShareSpace, ShareSpaceActivity::class.java)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Laid out 20000 pixels tall, so that every tile of a long share list gets a view holder.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun tiles(share: Activity) = rows(share.findViewById(R.id.rvProjects))

    private fun names(share: Activity) = tiles(share).map { it.text(R.id.tvName) }

    private fun tile(share: Activity, name: String) = tiles(share).first { it.text(R.id.tvName) == name }

    /**
     * Tapping a tab must turn its text white; the names shown after the switch are returned.
     */
    private fun tab(share: Activity, id: Int): List<String> {
        share.findViewById<View>(id).performClick()
        assertEquals(Color.WHITE, share.findViewById<TextView>(id).currentTextColor)
        return names(share)
    }

    /**
     * Simulates a downward drag at x 50, from y 5 to 400 in steps of 10, with every event stamped
     * at the same time.
     */
    private fun pullToRefresh(share: Activity) {
        val swipe = share.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val time = SystemClock.uptimeMillis()
        val touch = { action: Int, y: Int -> swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 50f, y.toFloat(), 0)) }
        touch(MotionEvent.ACTION_DOWN, 5)
        for (y in 10..400 step 10) touch(MotionEvent.ACTION_MOVE, y)
        touch(MotionEvent.ACTION_UP, 400)
        assertTrue(swipe.isRefreshing)
        // Robolectric draws no frames, so tell the spinner its animation ended, when the listener is called
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.single { it !is RecyclerView }
        // Calls View's protected onAnimationEnd by reflection on the spinner, which is the only
        // child that is not the RecyclerView.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    @Test
    fun shareSpaceTabsAndRefresh() {
        // Two fresh users each upload one project under a unique name.
        val (alice, bob) = register() to register()
        val (a1, b1, a2) = listOf("a1", "b1", "a2").map { "$it-${System.nanoTime()}" }
        uploadProject(alice.getInt("user_id"), a1, "Python")
        uploadProject(bob.getInt("user_id"), b1, "Python")
        val share = openShareSpace()
        // The test waits until both uploads appear before checking the tiles.
        waitFor { names(share).containsAll(listOf(a1, b1)) }
        assertEquals("👤 ${alice.getString("nickname")}", tile(share, a1).text(R.id.tvAuthor))
        assertEquals("Python", tile(share, a1).text(R.id.tvLanguage))
        assertTrue(tab(share, R.id.tabMine).isEmpty()) // logged out: nothing is mine
        // The empty-state text shows when the Mine tab has no projects.
        assertEquals(View.VISIBLE, share.findViewById<View>(R.id.tvEmpty).visibility)

        login(alice)
        // a2 is uploaded after the list was loaded, so it shows only once the list is refreshed.
        uploadProject(alice.getInt("user_id"), a2, "Python")
        pullToRefresh(share)
        // After login and refresh, the current tab lists only alice's projects, newest first, and
        // the spinner stops.
        waitFor { names(share) == listOf(a2, a1) }
        assertFalse(share.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
        assertTrue(tab(share, R.id.tabHot).isEmpty())
        // Latest lists projects newest first across users; only the first three are compared.
        assertEquals(listOf(a2, b1, a1), tab(share, R.id.tabLatest).take(3))
        assertTrue(tab(share, R.id.tabAll).containsAll(listOf(a1, a2, b1)))

        share.findViewById<View>(R.id.btnProfile).performClick()
        assertEquals(ProfileActivity::class.java.name, shadowOf(share).nextStartedActivity.component!!.className)
    }

    /**
     * Returns the EditText and sets its text only when text is given.
     */
    private fun Activity.edit(id: Int, text: String? = null) = findViewById<EditText>(id).apply { if (text != null) setText(text) }

    private fun chooseProject(upload: Activity) {
        upload.findViewById<View>(R.id.btnSelectProject).performClick()
        // Picks the first entry in the project picker dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
    }

    @Test
    fun uploadAfterLoginAppearsInShareSpace() {
        val share = openShareSpace()
        share.findViewById<View>(R.id.btnUpload).performClick()
        val upload = Robolectric.buildActivity(UploadProjectActivity::class.java, shadowOf(share).nextStartedActivity).setup().get()
        chooseProject(upload)
        // Choosing a project packs it and fills the language from the project's info.
        assertEquals("已选择项目: 示例项目 (已打包)", upload.window.decorView.text(R.id.tvSelectedFile))
        assertEquals("Kotlin", upload.edit(R.id.etLanguage).text.toString())
        val name = "demo-${System.nanoTime()}"
        upload.edit(R.id.etProjectName, name)
        upload.edit(R.id.etDescription, "演示项目")
        upload.edit(R.id.etTags, "kotlin,demo")

        // While logged out, submit asks for a login; the positive button starts LoginActivity for
        // a result.
        upload.findViewById<View>(R.id.btnSubmit).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("需要登录", shadowOf(ask).title.toString())
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val loginIntent = shadowOf(upload).nextStartedActivityForResult.intent
        assertEquals(LoginActivity::class.java.name, loginIntent.component!!.className)
        val user = register()
        login(user)
        // The login result makes the screen go on with the upload without another tap.
        shadowOf(upload).receiveResult(loginIntent, Activity.RESULT_OK, null)
        waitFor { ShadowToast.getTextOfLatestToast() == "上传成功" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)) // it closes 1.5 s later
        assertTrue(upload.isFinishing)
        // The packed zip in the cache dir is named after the project, ends in .zip and holds only
        // the sample's two files.
        val zip = upload.cacheDir.listFiles()!!.single { it.name.startsWith("示例项目_") && it.name.endsWith(".zip") }
        assertEquals(setOf("Main.kt", ".project_info"), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })

        // A new share screen must show the upload with its description and the uploader's
        // nickname, and list it alone under Mine.
        val again = openShareSpace()
        waitFor { name in names(again) }
        assertEquals("演示项目", tile(again, name).text(R.id.tvDesc))
        assertEquals("👤 ${user.getString("nickname")}", tile(again, name).text(R.id.tvAuthor))
        assertEquals(listOf(name), tab(again, R.id.tabMine))
    }

    @Test
    fun uploadChecksAndServerRefusal() {
        val upload = Robolectric.buildActivity(UploadProjectActivity::class.java).setup().get()
        val submit = upload.findViewById<View>(R.id.btnSubmit)
        UserSession.login(emptyMap()) // logged in without a user id
        submit.performClick()
        // A session without a user id gives the expired-login toast and the login dialog.
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
        assertEquals("需要登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())

        login(register())
        upload.edit(R.id.etProjectName, "Demo")
        submit.performClick()
        // With a name but no description, the description field gets an error.
        assertEquals("请输入项目描述", upload.edit(R.id.etDescription).error.toString())
        upload.edit(R.id.etDescription, "d")
        upload.edit(R.id.etLanguage, "HTML")
        submit.performClick()
        // With every field filled but no project chosen, a toast asks for a project or an archive.
        assertEquals("请选择已有项目或压缩包", ShadowToast.getTextOfLatestToast())

        // A Demo project with one file is written to disk so the picker has a project to choose.
        File(upload.filesDir, "灵码项目/Demo").mkdirs()
        File(upload.filesDir, "灵码项目/Demo/index.html").writeText("<p>hi</p>")
        chooseProject(upload)
        UserSession.login(mapOf("user_id" to Int.MAX_VALUE)) // a user the server does not know
        submit.performClick()
        waitFor { submit.isEnabled }
        // The server's refusal shows as a toast carrying its message, and the screen stays open.
        assertEquals("上传失败: 请先登录", ShadowToast.getTextOfLatestToast())
        assertFalse(upload.isFinishing)
    }
}
