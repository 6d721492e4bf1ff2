/*
 * Tests of the Projects tab (EditorFragment, page 0 of MainActivity): the project list and its
 * recent order, the long-press menu with ProjectConfigActivity, the folder import and the search
 * over all projects.
 */
package com.ixrivex.app.projects

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrivex.app.MainActivity
import com.ixrivex.app.R
import com.ixrivex.app.ui.editor.EditorActivity
import com.ixrivex.app.ui.editor.EditorFragment
import com.ixrivex.app.ui.editor.ProjectConfigActivity
import com.ixrivex.app.ui.files.ProjectHistoryManager
import com.ixrivex.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProjectListTest {

    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val fragment get() = activity.supportFragmentManager.findFragmentByTag("f0") as EditorFragment
    private val list get() = fragment.requireView().findViewById<RecyclerView>(R.id.fileRecyclerView)

    private fun startProjectsTab() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun root() = File(activity.filesDir, "灵码项目")

    /** The project rows as the list shows them, top first. */
    private fun rows(): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun names() = rows().map { it.findViewById<TextView>(R.id.tvProjectName).text.toString() }

    private fun row(name: String) = rows().first { it.findViewById<TextView>(R.id.tvProjectName).text == name }

    private fun project(name: String, vararg files: Pair<String, String>): File {
        val dir = File(root(), name)
        files.forEach { (path, text) -> File(dir, path).apply { parentFile!!.mkdirs() }.writeText(text) }
        dir.mkdirs()
        return dir
    }

    private fun resume() {
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listShowsSampleProjectThenRecentFirstAndTapOpensEditor() {
        startProjectsTab()
        assertEquals("已创建项目目录", ShadowToast.getTextOfLatestToast())
        val sample = row("示例项目")
        assertEquals("Kotlin", sample.findViewById<TextView>(R.id.tvLanguage).text.toString())
        assertEquals("com.example.demo", sample.findViewById<TextView>(R.id.tvPackage).text.toString())
        assertTrue(File(root(), "示例项目/Main.kt").readText().contains("Hello, 灵码!"))

        project("Alpha")
        project("Beta")
        resume()
        row("Beta").performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, started.component!!.className)
        assertEquals(File(root(), "Beta").absolutePath, started.getStringExtra("project_path"))

        resume()
        assertEquals("Beta", names()[0])
        assertEquals("最近打开: 刚刚", row("Beta").findViewById<TextView>(R.id.tvRecentTime).text.toString())
        assertEquals(View.GONE, row("Alpha").findViewById<TextView>(R.id.tvRecentTime).visibility)
    }

    private fun longPress(name: String, item: String) {
        row(name).performLongClick()
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        val items = (0 until menu.listView.adapter.count).map { menu.listView.adapter.getItem(it).toString() }
        shadowOf(menu).clickOnItem(items.indexOf(item))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm(text: String? = null) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (text != null) (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun lastHistory() = ProjectHistoryManager(activity).loadHistory().first()

    @Test
    fun longPressMenuRenamesConfiguresCopiesPathAndDeletes() {
        startProjectsTab()
        project("Alpha")
        resume()

        longPress("Alpha", "重命名")
        confirm("Beta")
        assertTrue(File(root(), "Beta").isDirectory)
        assertTrue("Beta" in names() && "Alpha" !in names())
        assertEquals(ProjectHistoryManager.ActionType.RENAME, lastHistory().action)
        assertEquals(File(root(), "Alpha").absolutePath, lastHistory().filePath)

        longPress("示例项目", "修改配置")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ProjectConfigActivity::class.java.name, intent.component!!.className)
        val config = Robolectric.buildActivity(ProjectConfigActivity::class.java, intent).setup().get()
        assertEquals("com.example.demo", config.findViewById<EditText>(R.id.etConfigPackage).text.toString())
        config.findViewById<EditText>(R.id.etConfigName).setText("Gamma")
        config.findViewById<EditText>(R.id.etConfigAuthor).setText("张三")
        config.findViewById<Button>(R.id.btnSave).performClick()
        assertTrue(config.isFinishing)
        assertEquals("配置已更新，项目已重命名", ShadowToast.getTextOfLatestToast())
        val info = File(root(), "Gamma/.project_info").readText()
        assertTrue(info, info.contains("项目名称: Gamma") && info.contains("包名: com.example.demo")
            && info.contains("语言: Kotlin") && info.contains("作者: 张三"))
        assertEquals(File(root(), "示例项目").absolutePath, lastHistory().filePath)
        resume()
        assertTrue("Gamma" in names() && "示例项目" !in names())

        longPress("Gamma", "复制路径")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(File(root(), "Gamma").absolutePath, clipboard.primaryClip!!.getItemAt(0).text.toString())

        longPress("Beta", "删除")
        confirm()
        assertFalse(File(root(), "Beta").exists())
        assertEquals(listOf("Gamma"), names())
        assertEquals(ProjectHistoryManager.ActionType.DELETE, lastHistory().action)
        assertEquals(File(root(), "Beta").absolutePath, lastHistory().filePath)
    }

    @Test
    fun renameAndConfigRefuseWhatTheyCannotDo() {
        startProjectsTab()
        project("Alpha")
        project("Beta", "a.txt" to "a")
        resume()
        // onto a folder that holds files: renameTo fails and nothing changes
        longPress("Alpha", "重命名")
        confirm("Beta")
        assertEquals("重命名失败", ShadowToast.getTextOfLatestToast())
        assertTrue(File(root(), "Alpha").isDirectory)
        assertTrue(ProjectHistoryManager(activity).loadHistory().isEmpty())

        val open = { path: String -> Robolectric.buildActivity(ProjectConfigActivity::class.java,
            Intent(activity, ProjectConfigActivity::class.java).putExtra("project_path", path)).setup().get() }
        val config = open(File(root(), "Alpha").absolutePath)
        config.findViewById<EditText>(R.id.etConfigName).setText("  ")
        config.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("项目名称不能为空", config.findViewById<EditText>(R.id.etConfigName).error.toString())
        assertFalse(config.isFinishing)
        assertFalse(File(root(), "Alpha/.project_info").exists())

        val missing = open(File(root(), "Nope").absolutePath)
        assertTrue(missing.isFinishing)
        assertEquals("项目不存在", ShadowToast.getTextOfLatestToast())
    }

    private fun pickFolder(uri: android.net.Uri?) {
        fragment.requireView().findViewById<View>(R.id.btnImport).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.action)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun treeUri(docId: String) =
        DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", docId)

    @Test
    fun importCopiesThePickedFolderIntoTheProjectsRoot() {
        startProjectsTab()
        val demo = File(Environment.getExternalStorageDirectory(), "Demo")
        File(demo, "src").mkdirs()
        File(demo, "src/app.py").writeText("print('hi')")
        File(demo, "README.md").writeText("# Demo")

        pickFolder(treeUri("primary:Demo"))
        assertEquals("print('hi')", File(root(), "Demo/src/app.py").readText())
        assertEquals("# Demo", File(root(), "Demo/README.md").readText())
        assertEquals("项目「Demo」导入成功！", ShadowToast.getTextOfLatestToast())
        assertTrue("Demo" in names())
    }

    @Test
    fun importAsksBeforeOverwritingAndRejectsWhatIsNoFolder() {
        startProjectsTab()
        val demo = File(Environment.getExternalStorageDirectory(), "Demo").apply { mkdirs() }
        File(demo, "main.go").writeText("package main")
        project("Demo", "old.txt" to "old")

        pickFolder(treeUri("primary:Demo"))
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("项目已存在", shadowOf(ask).title.toString())
        confirm()
        assertFalse(File(root(), "Demo/old.txt").exists())
        assertEquals("package main", File(root(), "Demo/main.go").readText())

        pickFolder(treeUri("primary:Missing"))
        assertEquals("选择的不是有效文件夹", ShadowToast.getTextOfLatestToast())
        pickFolder(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Demo"))
        assertEquals("无法获取文件夹路径", ShadowToast.getTextOfLatestToast())
    }

    private fun openSearch(): AlertDialog {
        fragment.requireView().findViewById<View>(R.id.btnSearchProject).performClick()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun search(dialog: AlertDialog, query: String, caseSensitive: Boolean = false, regex: Boolean = false): String {
        dialog.findViewById<EditText>(R.id.etSearchQuery).setText(query)
        dialog.findViewById<CheckBox>(R.id.cbCaseSensitive).isChecked = caseSensitive
        dialog.findViewById<CheckBox>(R.id.cbRegex).isChecked = regex
        val count = dialog.findViewById<TextView>(R.id.tvResultCount)
        count.text = ""
        dialog.findViewById<Button>(R.id.btnSearch).performClick()
        waitFor { count.text.startsWith("找到") }
        return count.text.toString()
    }

    @Test
    fun searchFindsTheLineAndOpensTheEditorThere() {
        startProjectsTab()
        project("Web", "js/app.js" to "const a = 1\nconsole.log(a)\n")
        val dialog = openSearch()
        assertEquals("找到 1 个结果", search(dialog, "console.log"))

        val results = dialog.findViewById<RecyclerView>(R.id.rvSearchResults)
        results.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        results.layout(0, 0, 1080, 2000)
        val hit = results.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("行 2", hit.findViewById<TextView>(R.id.tvLineNumber).text.toString())
        hit.performClick()
        assertFalse(dialog.isShowing)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, started.component!!.className)
        assertEquals(File(root(), "Web/js/app.js").absolutePath, started.getStringExtra("project_path"))
        assertEquals(2, started.getIntExtra("target_line", 0))
    }

    @Test
    fun searchHonoursCaseAndRegexAndSkipsHiddenFoldersAndBinaries() {
        startProjectsTab()
        project("Web", "a.txt" to "Hello a.b\naxb\n", ".git/config" to "Hello", "logo.png" to "Hello")
        val dialog = openSearch()
        dialog.findViewById<Button>(R.id.btnSearch).performClick()
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast())

        // the sample project's Main.kt holds "Hello, 灵码!"
        assertEquals("找到 2 个结果", search(dialog, "hello"))
        assertEquals("找到 0 个结果", search(dialog, "hello", caseSensitive = true))
        assertEquals("找到 1 个结果", search(dialog, "a.b"))
        assertEquals("找到 2 个结果", search(dialog, "a.b", regex = true))
    }
}
