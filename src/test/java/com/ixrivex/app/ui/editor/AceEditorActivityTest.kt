/*
 * Test of the Ace editor screen (AceEditorActivity) as EditorActivity's file tree starts it on a
 * long press. Robolectric's WebView runs no JavaScript, so the test plays the page's part: it
 * calls JsBridge.onMessage as the page does and answers window.getCode() through the callback.
 */
package com.ixrivex.app.ui.editor

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrivex.app.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AceEditorActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun opensFromFileTreeLoadsSavesAndRuns() {
        val dir = File(app.filesDir, "灵码项目/demo").apply { mkdirs() }
        val file = File(dir, "main.py").apply { writeText("print('a b')\n") }
        val editor = Robolectric.buildActivity(EditorActivity::class.java,
            Intent(app, EditorActivity::class.java).putExtra("project_path", dir.absolutePath)).setup().get()
        val tree = editor.findViewById<RecyclerView>(R.id.fileTreeRecyclerView)
        val spec = View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY)
        tree.measure(spec, spec)
        tree.layout(0, 0, 3000, 3000)
        (0 until tree.childCount).map { tree.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvName).text == "main.py" }.performLongClick()
        val intent = shadowOf(editor).nextStartedActivity
        assertEquals(AceEditorActivity::class.java.name to file.absolutePath, intent.component!!.className to intent.getStringExtra("file_path"))

        val ace = Robolectric.buildActivity(AceEditorActivity::class.java, intent).setup().get()
        val web = ace.findViewById<WebView>(R.id.webView)
        assertEquals("file:///android_asset/ace/index.html", shadowOf(web).lastLoadedUrl)
        // The page and the Ace library it loads are packed into the assets.
        assertTrue(ace.assets.list("ace")!!.toList().containsAll(listOf("index.html", "ace.js", "mode-python.js")))

        ace.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("编辑器未就绪", ShadowToast.getTextOfLatestToast())
        (shadowOf(web).getJavascriptInterface("JsBridge") as AceEditorActivity.JsBridge).onMessage("{\"action\":\"onEditorReady\",\"data\":\"\"}")
        assertEquals("window.setCode('print%28%27a+b%27%29%0A', 'ace/mode/python');", shadowOf(web).lastEvaluatedJavascript)

        // 运行 saves first and starts the run once the text is on disk.
        ace.findViewById<View>(R.id.btnRun).performClick()
        assertEquals("window.getCode();", shadowOf(web).lastEvaluatedJavascript)
        assertNull(shadowOf(ace).nextStartedActivity)
        // What encodeURIComponent(editor.getValue()) returns, as evaluateJavascript hands it over (JSON).
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"print(%22hi%20there%2B1%22)%0A\"")
        assertEquals("print(\"hi there+1\")\n", file.readText())
        assertEquals("✅ 已保存", ShadowToast.getTextOfLatestToast())
        val run = shadowOf(ace).nextStartedActivity
        assertEquals(RunOutputActivity::class.java.name, run.component!!.className)
        assertEquals(file.absolutePath to "py", run.getStringExtra("file_path") to run.getStringExtra("language"))

        // Back leaves once the text is written.
        ace.onBackPressed()
        assertFalse(ace.isFinishing)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"x%0A\"")
        assertEquals("x\n" to true, file.readText() to ace.isFinishing)
    }
}
