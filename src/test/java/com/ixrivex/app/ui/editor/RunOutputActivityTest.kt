/*
 * Tests of the run screen (RunOutputActivity) with EditorActivity's intent: a Python script run by
 * the machine's interpreter with streamed output, stdin, copy, stop and the jump from an error
 * line back into the editor; an HTML file shown in a WebView with its log; and the error screens.
 */
package com.ixrivex.app.ui.editor

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.ixrivex.app.R
import com.ixrivex.app.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each test writes files under filesDir/灵码项目/demo and starts the run screen with the file_path and
 * language extras, as EditorActivity sends them. Runs use the interpreters and compilers installed
 * on the machine.
 */
@RunWith(RobolectricTestRunner::class)
class RunOutputActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun runsPythonStreamsTakesInputAndJumpsToErrorLine() {
        // The script prints, blocks on input(), prints again and raises on its fourth line, so the
        // raise sits at a known line.
        val dir = project("main.py" to "print('hello', flush=True)\nname = input()\nprint('hi ' + name)\nraise ValueError('boom')\n")
        val run = start(File(dir, "main.py"), "py")
        val out = run.findViewById<TextView>(R.id.tvOutput)
        val status = run.findViewById<TextView>(R.id.tvStatus)
        // flush=True matters: without it "hello" would sit in the child's stdout buffer while
        // input() waits, and this wait would never end.
        waitFor { "hello" in out.text }
        run.findViewById<EditText>(R.id.etInput).setText("Bob")
        // The sent text is echoed into the output as "> Bob" before the program's reply, as the
        // next assertions check.
        run.findViewById<View>(R.id.btnSend).performClick()
        waitFor { "退出码" in status.text }
        // The uncaught ValueError ends Python with exit code 1, which the status reports as a
        // failure.
        assertEquals("❌ 执行失败 (退出码: 1) 点击查看错误", status.text.toString())
        assertTrue(out.text.toString(), out.text.startsWith("hello\n\n> Bob\nhi Bob\n") && "❌ ValueError: boom" in out.text)

        run.findViewById<View>(R.id.btnCopy).performClick()
        val clip = (run.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(out.text.toString(), clip.getItemAt(0).text.toString())
        run.findViewById<EditText>(R.id.etInput).setText("more")
        run.findViewById<View>(R.id.btnSend).performClick()
        // Once the process has exited, sending input only toasts that nothing is running.
        assertEquals("没有正在运行的进程", ShadowToast.getTextOfLatestToast())

        // Tapping the traceback opens the editor at the line that raised.
        out.performClick()
        val jump = shadowOf(run).nextStartedActivity
        assertEquals(File(dir, "main.py").absolutePath to 4, jump.getStringExtra("file_path") to jump.getIntExtra("line_number", 0))
        val back = Robolectric.buildActivity(EditorActivity::class.java, jump).setup().get()
        assertEquals("demo" to 62, back.findViewById<Toolbar>(R.id.toolbar).title to back.findViewById<EditorView>(R.id.editorView).getEditText().selectionStart)
    }

    @Test
    fun stopsRunningProcess() {
        // Sleeping 60 seconds keeps the process alive while the test presses stop.
        val dir = project("loop.py" to "import time\nprint('start', flush=True)\ntime.sleep(60)\n")
        val run = start(File(dir, "loop.py"), "py")
        val status = run.findViewById<TextView>(R.id.tvStatus)
        val out = run.findViewById<TextView>(R.id.tvOutput)
        waitFor { "start" in out.text }
        // Stop asks for confirmation first. The positive button of that dialog does the stopping.
        run.findViewById<View>(R.id.btnStop).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("进程已停止", ShadowToast.getTextOfLatestToast())
        // The reader thread ends at once (destroy closes its streams); what ran stays, with 已停止.
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        // Only the line printed before the stop stays in the output.
        assertEquals("⏹ 已停止" to "start\n", status.text.toString() to out.text.toString())
    }

    @Test
    fun readsStderrWhileStdoutIsOpen() {
        // 100 KB on stderr fill its pipe before the program prints and ends.
        val dir = project("err.py" to "import sys\nsys.stderr.write(('e' * 999 + '\\n') * 100)\nprint('done')\n")
        // The script writes 100 lines of 999 'e's plus a newline, 100,000 bytes in all. It then
        // prints to stdout and exits 0.
        val run = start(File(dir, "err.py"), "py")
        val status = run.findViewById<TextView>(R.id.tvStatus)
        waitFor { "退出码" in status.text }
        assertEquals("✅ 执行完成 (退出码: 0)", status.text.toString())
        // The stdout line comes first in the view, and stderr text is marked with ❌.
        assertTrue(run.findViewById<TextView>(R.id.tvOutput).text.startsWith("done\n❌ eee"))
    }

    @Test
    fun leavingTheScreenEndsTheProgram() {
        // The script prints its own pid so the test can look for the OS process afterwards.
        val dir = project("loop.py" to "import os, time\nprint(os.getpid(), flush=True)\ntime.sleep(60)\n")
        val run = launch(File(dir, "loop.py"), "py")
        val out = run.get().findViewById<TextView>(R.id.tvOutput)
        waitFor { out.text.isNotEmpty() }
        val pid = out.text.toString().trim().toLong()
        // The activity is driven to destroy without finishing the script. ProcessHandle.of then
        // must stop finding the pid.
        run.pause().stop().destroy()
        waitFor { !ProcessHandle.of(pid).isPresent }
    }

    @Test
    fun compilesAndRunsJavaInItsPackageAndRust() {
        // The app's Java template keeps Main.java under src/main/java/<package path>.
        val dir = project("src/main/java/com/demo/Main.java" to "package com.demo;\n\npublic class Main {\n" +
            "    public static void main(String[] args) { System.out.println(\"java ok\"); }\n}\n",
            "main.rs" to "fn main() {\n    println!(\"rust ok\");\n}\n")
        // Each case gives the file to run, the language extra and the line it must print, one Java
        // file in a package folder and one Rust file.
        for ((path, language, printed) in listOf(Triple("src/main/java/com/demo/Main.java", "java", "java ok"), Triple("main.rs", "rs", "rust ok"))) {
            val run = start(File(dir, path), language)
            val status = run.findViewById<TextView>(R.id.tvStatus)
            assertTrue(status.text.toString(), "编译" in status.text) // compiling goes on off the main thread
            waitFor { "退出码" in status.text }
            assertEquals("✅ 执行完成 (退出码: 0)" to printed,
                status.text.toString() to run.findViewById<TextView>(R.id.tvOutput).text.toString().trim())
        }
    }

    @Test
    fun jumpsToErrorLinesOfCompilersAndNode() {
        // The error lines of the machine's g++, node and rustc carry a column after the line.
        val dir = project("a.cpp" to "int main() {\n  int x = ;\n}\n", "a.js" to "function f() {\n  throw new Error('x')\n}\nf()\n",
            "m.rs" to "fn main() {\n    let x: i32 = \"a\";\n}\n")
        for ((name, language) in listOf("a.cpp" to "cpp", "a.js" to "js", "m.rs" to "rs")) {
            val run = start(File(dir, name), language)
            waitFor { "失败" in run.findViewById<TextView>(R.id.tvStatus).text }
            run.findViewById<View>(R.id.tvOutput).performClick()
            val jump = shadowOf(run).nextStartedActivity
            // The file name is the assertion message, so a failure tells which language broke.
            assertEquals(name, File(dir, name).absolutePath to 2, jump?.getStringExtra("file_path") to jump?.getIntExtra("line_number", 0))
        }
    }

    @Test
    fun showsHtmlInWebViewWithLog() {
        val dir = project("index.html" to "<html><head><link href=\"style.css\" rel=\"stylesheet\"></head><body>hi</body></html>",
            "style.css" to "p {}")
        val run = start(File(dir, "index.html"), "html")
        // The screen puts the WebView as the first child of contentContainer.
        val web = run.findViewById<FrameLayout>(R.id.contentContainer).getChildAt(0) as WebView
        val load = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("file://${dir.absolutePath}/", load.baseUrl)
        // The page is loaded with the project folder as base URL, ending in "/". The relative
        // stylesheet href is rewritten to an absolute file URL, and a style block is present.
        assertTrue(load.data, "href=\"file://${dir.absolutePath}/style.css\"" in load.data && "<style>" in load.data)
        // Robolectric's WebView loads nothing, so the test calls onPageFinished by hand to drive
        // the status and log.
        shadowOf(web).webViewClient.onPageFinished(web, load.baseUrl)
        assertEquals("✅ 加载完成", run.findViewById<TextView>(R.id.tvStatus).text.toString())
        run.findViewById<View>(R.id.btnLog).performClick()
        // The log dialog's texts are gathered from its whole view tree.
        val log = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(log.toString(), log.any { "文件: index.html" in it && "✅ 页面加载完成: ${load.baseUrl}" in it })
        // An HTML page starts no process, so stop only toasts that nothing is running.
        run.findViewById<View>(R.id.btnStop).performClick()
        assertEquals("没有正在运行的进程", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reportsMissingFileAndUnsupportedLanguage() {
        // none.py is never written, so the screen reports a missing file.
        var run = start(File(app.filesDir, "none.py"), "py")
        assertEquals("❌ 文件不存在", run.findViewById<TextView>(R.id.tvOutput).text.toString())
        val dir = project("a.rb" to "puts 1\n")
        run = start(File(dir, "a.rb"), "rb")
        assertEquals("❌ 不支持的语言: rb", run.findViewById<TextView>(R.id.tvOutput).text.toString())
        // With no error line in the output, a tap only toasts that there is nothing to jump to.
        run.findViewById<View>(R.id.tvOutput).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未找到可跳转的错误信息"))
    }

    private fun project(vararg files: Pair<String, String>): File {
        val dir = File(app.filesDir, "灵码项目/demo").apply { mkdirs() }
        // Parent folders are created first, so nested paths such as the Java package path can be
        // written.
        files.forEach { (path, text) -> File(dir, path).apply { parentFile!!.mkdirs() }.writeText(text) }
        return dir
    }

    private fun start(file: File, language: String): RunOutputActivity = launch(file, language).get()

    /**
     * launch returns the controller so a test can drive the lifecycle itself, as
     * leavingTheScreenEndsTheProgram does. start just takes the activity.
     */
    private fun launch(file: File, language: String) =
        Robolectric.buildActivity(RunOutputActivity::class.java, Intent(app, RunOutputActivity::class.java)
            .putExtra("file_path", file.absolutePath).putExtra("language", language)).setup()

    /**
     * Walks the tree depth first: groups give their children's texts, each TextView (EditText
     * included) gives its text, and any other view gives nothing.
     */
    private fun texts(v: View): List<String> =
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: listOfNotNull((v as? TextView)?.text?.toString())
}
