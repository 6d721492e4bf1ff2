/*
 * Tests of the editor screen (EditorActivity) started as EditorFragment and RunOutputActivity
 * start it, on a project the test writes under filesDir/灵码项目: opening, the file tree, undo and
 * redo, find and replace, search in files, sharing and export, packaging and the symbol bar.
 */
package com.ixrivex.app.ui.editor

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixrivex.app.R
import com.ixrivex.app.ui.files.ProjectHistoryManager
import com.ixrivex.app.waitFor
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun opensProjectEditsInTabsAndSaves() {
        val dir = project("main.py" to "print('a')\n", "src/util.py" to "x = 1\n")
        val a = open(dir)
        assertEquals("demo", a.find<Toolbar>(R.id.toolbar).title)
        assertEquals(View.VISIBLE, a.find<View>(R.id.fileTreeOverlay).visibility)
        assertEquals(listOf("src", ".project_info", "main.py"), rows(a).map { it.second })

        row(a, "main.py").performClick()
        assertEquals(View.GONE, a.find<View>(R.id.fileTreeOverlay).visibility)
        assertEquals(File(dir, "main.py").absolutePath, a.find<TextView>(R.id.tvFilePath).text.toString())
        editText(a).text.insert(0, "# hi\n")
        menu(a, "保存")
        assertEquals("# hi\nprint('a')\n", File(dir, "main.py").readText())
        assertEquals("✅ 已保存", ShadowToast.getTextOfLatestToast())
        val last = ProjectHistoryManager(a).loadHistory().first()
        assertEquals(ProjectHistoryManager.ActionType.EDIT to File(dir, "main.py").absolutePath, last.action to last.filePath)

        // A second file from an expanded folder opens in its own tab; the first tab brings back main.py.
        navigation(a).performClick()
        row(a, "src").performClick()
        row(a, "util.py").performClick()
        val tabs = a.find<LinearLayout>(R.id.tabContainer)
        assertEquals(2, tabs.childCount)
        assertEquals("x = 1\n", code(a))
        editText(a).text.append("y = 2\n")
        tabs.getChildAt(0).performClick()
        assertEquals("# hi\nprint('a')\n", code(a))
        assertEquals("x = 1\ny = 2\n", File(dir, "src/util.py").readText())
        tabs.getChildAt(0).findViewById<View>(R.id.btnTabClose).performClick()
        assertEquals(1, tabs.childCount)
        assertEquals("x = 1\ny = 2\n", code(a))
    }

    @Test
    fun opensFileAtLineFromSearchHitAndRunError() {
        val dir = project("src/util.py" to "a = 1\nb = 2\nc = 3\n")
        val util = File(dir, "src/util.py")
        // EditorFragment's search hit: the file as project_path and target_line.
        var a = open(util, "target_line" to 3)
        assertEquals("demo", a.find<Toolbar>(R.id.toolbar).title)
        assertEquals(View.GONE, a.find<View>(R.id.fileTreeOverlay).visibility)
        assertEquals(12, editText(a).selectionStart)
        // RunOutputActivity's jump: the file's folder, file_path and line_number.
        a = open(util.parentFile!!, "file_path" to util.absolutePath, "line_number" to 2)
        assertEquals("demo", a.find<Toolbar>(R.id.toolbar).title)
        assertEquals(6, editText(a).selectionStart)
        a = open(File(dir, "missing"))
        assertTrue(a.isFinishing)
        assertEquals("项目不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileTreeExpandsFiltersCreatesImportsRefreshesAndCloses() {
        val dir = project("main.py" to "", "src/util.py" to "")
        val a = open(dir)
        row(a, "src").performClick()
        assertEquals(listOf("src", "util.py", ".project_info", "main.py"), rows(a).map { it.second })
        row(a, "src").performClick()
        assertEquals(3, rows(a).size)

        val search = a.find<EditText>(R.id.etFileSearch)
        search.setText("UTIL")
        assertEquals(listOf("util.py"), rows(a).map { it.second })
        assertEquals(View.VISIBLE, a.find<View>(R.id.btnClearFileSearch).visibility)
        a.find<View>(R.id.btnClearFileSearch).performClick()
        assertEquals(3, rows(a).size)

        a.find<View>(R.id.btnNewFolder).performClick()
        answer("lib")
        assertTrue(File(dir, "lib").isDirectory)
        a.find<View>(R.id.btnNewFile).performClick()
        answer("main.py")
        assertEquals("已存在同名文件", ShadowToast.getTextOfLatestToast())
        a.find<View>(R.id.btnNewFile).performClick()
        answer("app.js")
        assertTrue(File(dir, "app.js").isFile)
        assertEquals(File(dir, "app.js").absolutePath, a.find<TextView>(R.id.tvFilePath).text.toString())

        a.find<View>(R.id.btnImportFile).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val uri = Uri.parse("content://com.example.docs/notes.txt")
        shadowOf(a.contentResolver).registerInputStream(uri, "note".byteInputStream())
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("note", File(dir, "notes.txt").readText())
        assertEquals("已导入: notes.txt", ShadowToast.getTextOfLatestToast())

        File(dir, "zz.txt").writeText("")
        val refresh = a.find<SwipeRefreshLayout>(R.id.swipeRefresh)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals("zz.txt", rows(a).last().second)

        a.find<View>(R.id.btnCloseTree).performClick()
        assertEquals(View.GONE, a.find<View>(R.id.fileTreeOverlay).visibility)
        navigation(a).performClick()
        a.find<View>(R.id.fileTreeOverlayMask).performClick()
        assertEquals(View.GONE, a.find<View>(R.id.fileTreeOverlay).visibility)
    }

    @Test
    fun undoAndRedo() {
        val a = openFile(project("main.py" to "a\n"), "main.py")
        a.find<View>(R.id.btnUndo).performClick()
        assertEquals("没有可撤销的操作", ShadowToast.getTextOfLatestToast())
        editText(a).text.insert(0, "b")
        editText(a).text.insert(0, "c")
        a.find<View>(R.id.btnUndo).performClick()
        a.find<View>(R.id.btnUndo).performClick()
        assertEquals("a\n", code(a))
        a.find<View>(R.id.btnRedo).performClick()
        assertEquals("ba\n", code(a))
        editText(a).text.append("d")
        a.find<View>(R.id.btnRedo).performClick()
        assertEquals("没有可重做的操作", ShadowToast.getTextOfLatestToast())
        assertEquals("ba\nd", code(a))
    }

    @Test
    fun findAndReplace() {
        val a = openFile(project("main.py" to "foo Foo foo\n"), "main.py")
        a.find<View>(R.id.btnSearch).performClick()
        val bar = a.find<View>(R.id.searchBar)
        assertEquals(View.VISIBLE, bar.visibility)
        val count = bar.findViewById<TextView>(R.id.tvMatchCount)
        bar.findViewById<EditText>(R.id.etSearch).setText("foo")
        assertEquals("1/3", count.text)
        bar.findViewById<android.widget.CheckBox>(R.id.cbMatchCase).isChecked = true
        assertEquals("1/2", count.text)
        bar.findViewById<View>(R.id.btnNext).performClick()
        assertEquals("2/2" to 8, count.text.toString() to editText(a).selectionStart)
        bar.findViewById<View>(R.id.btnNext).performClick()
        assertEquals("1/2", count.text)
        bar.findViewById<View>(R.id.btnPrev).performClick()
        assertEquals("2/2", count.text)

        bar.findViewById<View>(R.id.btnToggleReplace).performClick()
        assertEquals(View.VISIBLE, bar.findViewById<View>(R.id.layoutReplace).visibility)
        bar.findViewById<EditText>(R.id.etReplace).setText("bar")
        bar.findViewById<View>(R.id.btnReplace).performClick()
        assertEquals("foo Foo bar\n" to "1/1", code(a) to count.text.toString())
        bar.findViewById<android.widget.CheckBox>(R.id.cbMatchCase).isChecked = false
        bar.findViewById<View>(R.id.btnReplaceAll).performClick()
        assertEquals("bar bar bar\n", code(a))

        bar.findViewById<android.widget.CheckBox>(R.id.cbRegex).isChecked = true
        bar.findViewById<EditText>(R.id.etSearch).setText("b[")
        assertEquals("0/0", count.text)
        bar.findViewById<EditText>(R.id.etSearch).setText("b.r$")
        assertEquals("1/1", count.text)
        bar.findViewById<View>(R.id.btnCloseSearch).performClick()
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun searchInFilesOpensHitAndHighlights() {
        val dir = project("main.py" to "print('hello')\n", "src/util.py" to "x = 1\n# Hello again\n")
        val a = open(dir)
        var d = searchDialog(a)
        d.findViewById<View>(R.id.btnSearchConfirm)!!.performClick()
        assertEquals("请输入文件名或搜索内容", ShadowToast.getTextOfLatestToast())
        d.findViewById<EditText>(R.id.etContentSearch)!!.setText("hello")
        d.findViewById<View>(R.id.btnSearchConfirm)!!.performClick()
        val progress = ShadowDialog.getLatestDialog() as AlertDialog
        val list = results()
        assertEquals(2, list.adapter.count)
        // DeferredUpdateRunnable showed the last file scanned with the final counts.
        val progressText = texts(progress.window!!.decorView).first { it.startsWith("已扫描") }
        assertTrue(progressText, progressText.startsWith("已扫描 3 个文件，找到 2 个\n"))

        val item = list.adapter.getView((0 until 2).first { (list.adapter.getItem(it) as File).name == "util.py" }, null, list)
        assertEquals("util.py", item.findViewById<TextView>(R.id.tvFileName).text)
        assertEquals("# Hello again", item.findViewById<TextView>(R.id.tvSnippet).text)
        item.performClick()
        assertEquals("x = 1\n# Hello again\n", code(a))
        assertEquals("hello", a.find<EditText>(R.id.etSearch).text.toString())
        assertEquals("1/1", a.find<TextView>(R.id.tvMatchCount).text.toString())

        searchDialog(a).findViewById<View>(R.id.btnSearchHistory)!!.performClick()
        val history = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(history.toString(), "上次搜索: hello" in history && history.any { "util.py: ${File(dir, "src/util.py").absolutePath}" in it })
    }

    @Test
    fun searchInFilesMatchesCaseRegexFolderAndSize() {
        val dir = project("main.py" to "print('hello')\n", "src/util.py" to "# Hello\n")
        val a = open(dir)
        assertEquals(0, search(a, content = "HELLO", caseSensitive = true))
        assertEquals(0, search(a, content = "(", regex = true))
        assertEquals(1, search(a, content = "h.l+o", regex = true, subdirs = false))
        assertEquals(0, search(a, name = "util", subdirs = false))
        File(dir, "big.py").writeBytes(ByteArray(3000))
        assertEquals(1, search(a, name = ".py", minKb = "2"))
    }

    @Test
    fun sharesFileSelectionLineAndCopies() {
        val a = openFile(project("main.py" to "print('a')\nx = 1\n"), "main.py")
        assertEquals("📄 main.py\n\nprint('a')\nx = 1\n", share(a, 0)?.getStringExtra(Intent.EXTRA_TEXT))
        editText(a).setSelection(0, 5)
        assertEquals("print", share(a, 1)?.getStringExtra(Intent.EXTRA_TEXT))
        editText(a).setSelection(13)
        assertEquals("x = 1", share(a, 1)?.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(null, share(a, 2))
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("print('a')\nx = 1\n", clip.getItemAt(0).text.toString())
    }

    @Test
    fun exportsProjectZipThroughFileProvider() {
        val dir = project("main.py" to "print('a')\n", "src/util.py" to "x = 1\n")
        val a = openFile(dir, "main.py")
        editText(a).text.append("# saved first\n")
        a.find<View>(R.id.btnShare).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.llShareProject)!!.performClick()
        var chooser: Intent? = null
        waitFor { shadowOf(a).nextStartedActivity?.also { chooser = it } != null }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/zip", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.ixrivex.app.fileprovider", uri.authority)
        assertEquals("/exports/", uri.path!!.substringBeforeLast('/') + "/")
        val zip = File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), uri.lastPathSegment!!)
        ZipFile(zip).use { z ->
            assertEquals(setOf("demo/.project_info", "demo/main.py", "demo/src/util.py"), z.entries().toList().map { it.name }.toSet())
            assertEquals("print('a')\n# saved first\n", z.getInputStream(z.getEntry("demo/main.py")).reader().readText())
        }
    }

    @Test
    fun packagesPerLanguageAndPreviewsHtml() {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs()
        val dir = project("index.html" to "<p>hi</p>", "main.py" to "print(1)\n")
        val a = open(dir)
        a.find<View>(R.id.btnTreePackage).performClick()
        var list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("预览 HTML", "打包为 APK (HTML)", "打包为 APK (Python)"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        list.performItemClick(null, 2, 2)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Python 项目打包完成"))
        val zip = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            .listFiles()!!.single { it.name.startsWith("demo_python_") }
        ZipFile(zip).use { assertTrue(it.getEntry("src/main.py") != null && it.getEntry("打包说明.txt") != null) }

        a.find<View>(R.id.btnPackage).performClick()
        list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(null, 0, 0)
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(HtmlPreviewActivity::class.java.name, intent.component!!.className)
        val preview = Robolectric.buildActivity(HtmlPreviewActivity::class.java, intent).setup().get()
        val web = preview.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("file://${dir.absolutePath}/index.html", shadowOf(web).lastLoadedUrl)

        File(dir, "index.html").delete()
        File(dir, "main.py").delete()
        a.find<View>(R.id.btnPackage).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("项目中没有可打包的文件"))
    }

    @Test
    fun symbolBarInsertsAtCursor() {
        val a = openFile(project("main.py" to "ab"), "main.py")
        editText(a).setSelection(1)
        val symbols = a.find<ViewGroup>(R.id.symbolsContainer)
        (0 until symbols.childCount).map { symbols.getChildAt(it) as TextView }.first { it.text == "{" }.performClick()
        assertEquals("a{b", code(a))
    }

    // ===== helpers =====

    private fun project(vararg files: Pair<String, String>): File {
        val dir = File(app.filesDir, "灵码项目/demo")
        dir.mkdirs()
        File(dir, ".project_info").writeText("项目名称: demo\n包名: com.demo\n语言: Python\n作者: \n描述: ")
        files.forEach { (path, text) -> File(dir, path).apply { parentFile!!.mkdirs() }.writeText(text) }
        return dir
    }

    private fun open(path: File, vararg extras: Pair<String, Any>): EditorActivity {
        val intent = Intent(app, EditorActivity::class.java).putExtra("project_path", path.absolutePath)
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        return Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
    }

    private fun openFile(dir: File, name: String): EditorActivity {
        val a = open(dir)
        row(a, name).performClick()
        return a
    }

    private fun <T : View> Activity.find(id: Int): T = findViewById(id)

    private fun editText(a: EditorActivity) = a.find<EditorView>(R.id.editorView).getEditText()

    private fun code(a: EditorActivity) = a.find<EditorView>(R.id.editorView).getCode()

    /** The file tree's rows as laid out now: (row view, name). */
    private fun rows(a: EditorActivity): List<Pair<View, String>> {
        val rv = a.find<RecyclerView>(R.id.fileTreeRecyclerView)
        shadowOf(Looper.getMainLooper()).idle()
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 800, 3000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.map { it to it.findViewById<TextView>(R.id.tvName).text.toString() }
    }

    private fun row(a: EditorActivity, name: String) = rows(a).first { it.second == name }.first

    private fun navigation(a: EditorActivity): View {
        val toolbar = a.find<Toolbar>(R.id.toolbar)
        return (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }
    }

    private fun menu(a: EditorActivity, title: String) {
        val menu = a.find<Toolbar>(R.id.toolbar).menu
        ((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title } as MenuItemImpl).invoke()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /** Types a name into the latest create dialog and confirms it. */
    private fun answer(name: String) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(name)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun searchDialog(a: EditorActivity): AlertDialog {
        menu(a, "在文件中搜索")
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Runs a search in files from its dialog and returns the number of files found. */
    private fun search(a: EditorActivity, name: String = "", content: String = "", caseSensitive: Boolean = false,
                       regex: Boolean = false, subdirs: Boolean = true, minKb: String = ""): Int {
        val d = searchDialog(a)
        d.findViewById<EditText>(R.id.etSearchFileName)!!.setText(name)
        d.findViewById<EditText>(R.id.etContentSearch)!!.setText(content)
        d.findViewById<android.widget.CheckBox>(R.id.cbCaseSensitive)!!.isChecked = caseSensitive
        d.findViewById<android.widget.CheckBox>(R.id.cbRegex)!!.isChecked = regex
        d.findViewById<android.widget.CheckBox>(R.id.cbSearchSubdirectories)!!.isChecked = subdirs
        d.findViewById<EditText>(R.id.etSizeMin)!!.setText(minKb)
        ShadowToast.reset()
        d.findViewById<View>(R.id.btnSearchConfirm)!!.performClick()
        if (ShadowToast.getTextOfLatestToast() == null) waitFor { ShadowToast.getTextOfLatestToast() != null || findList(ShadowDialog.getLatestDialog().window!!.decorView) != null }
        val count = findList(ShadowDialog.getLatestDialog().window!!.decorView)?.adapter?.count ?: 0
        ShadowDialog.getLatestDialog().dismiss()
        return count
    }

    /** Waits for the dialog listing the files found and returns its list. */
    private fun results(): ListView {
        var list: ListView? = null
        waitFor {
            val d = ShadowDialog.getLatestDialog()
            list = d?.takeIf { it.isShowing }?.window?.decorView?.let { findList(it) }
            list != null
        }
        return list!!
    }

    private fun findList(v: View) = views(v).filterIsInstance<ListView>().firstOrNull { it.adapter is SearchResultsAdapter }

    /** Share dialog -> "分享文件" -> ShareHelper's option; returns the shared intent, if any. */
    private fun share(a: EditorActivity, option: Int): Intent? {
        a.find<View>(R.id.btnShare).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.llShareFile)!!.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
        return shadowOf(a).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT)
    }
}
