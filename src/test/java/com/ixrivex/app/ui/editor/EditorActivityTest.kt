/*
 * Tests of the editor screen (EditorActivity) started as EditorFragment and RunOutputActivity
 * start it, on a project the test writes under filesDir/灵码项目: opening, the file tree, undo and
 * redo, find and replace, search in files, run, share and export, package, symbols, formatting.
 */
package com.ixrivex.app.ui.editor

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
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
import com.ixrivex.app.resetFileProviderRoots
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * Each test writes its project under filesDir/灵码项目/demo and opens EditorActivity on it with a
 * project_path extra. The test then works the screen through its views, the toolbar menu and
 * Robolectric shadows.
 */
@RunWith(RobolectricTestRunner::class)
class EditorActivityTest {

    /**
     * app supplies filesDir for the project folder and the context for the intents the tests
     * build.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun opensProjectEditsInTabsSavesAndRuns() {
        // The same folder, filesDir/灵码项目/demo, is used every time. It always gets a .project_info
        // file, which shows up as a row in the tree.
        val dir = project("main.py" to "print('a')\n", "src/util.py" to "x = 1\n")
        val a = open(dir)
        // Opening a folder titles the toolbar with the folder name and leaves the file tree
        // overlay visible.
        assertEquals("demo" to View.VISIBLE, a.v<Toolbar>(R.id.toolbar).title to overlay(a))
        // The folder row comes before the files, and src stays collapsed, so util.py is not
        // listed. ".project_info" sorts before "main.py".
        assertEquals(listOf("src", ".project_info", "main.py"), names(a))
        // Tapping a file row hides the overlay and loads the file's text into the editor.
        row(a, "main.py").performClick()
        assertEquals(View.GONE to "print('a')\n", overlay(a) to code(a))
        edit(a).text.insert(0, "# hi\n")
        // "保存" (save) writes the text to disk and toasts "✅ 已保存".
        menu(a, "保存")
        assertEquals("# hi\nprint('a')\n" to "✅ 已保存", File(dir, "main.py").readText() to ShadowToast.getTextOfLatestToast())
        // The first entry loadHistory returns is an EDIT of main.py.
        val last = ProjectHistoryManager(a).loadHistory().first()
        assertEquals(ProjectHistoryManager.ActionType.EDIT to File(dir, "main.py").absolutePath, last.action to last.filePath)

        // A file from an expanded folder opens in a second tab; switching tabs saves what was left.
        navigation(a).performClick()
        // src is expanded first, so that util.py becomes a row and can be tapped.
        row(a, "src").performClick()
        row(a, "util.py").performClick()
        val tabs = a.v<LinearLayout>(R.id.tabContainer)
        assertEquals(2 to "x = 1\n", tabs.childCount to code(a))
        edit(a).text.append("y = 2\n")
        // Switching back to the first tab writes util.py, including the appended line, to disk.
        tabs.getChildAt(0).performClick()
        assertEquals("# hi\nprint('a')\n" to "x = 1\ny = 2\n", code(a) to File(dir, "src/util.py").readText())
        // Run starts RunOutputActivity for the file in the selected tab (main.py) with the
        // language "py".
        click(a, R.id.btnRun)
        val run = shadowOf(a).nextStartedActivity
        assertEquals(listOf(RunOutputActivity::class.java.name, File(dir, "main.py").absolutePath, "py"),
            listOf(run.component!!.className, run.getStringExtra("file_path"), run.getStringExtra("language")))
        // Closing a tab before the selected one keeps the selected file.
        navigation(a).performClick()
        // .project_info opens as a third tab, and its text is kept to compare after the close.
        row(a, ".project_info").performClick()
        val info = code(a)
        // Closing tab 0 while tab 2 is selected leaves two tabs and keeps the .project_info text
        // on screen. Exactly one tab name is bold, marking the selected tab.
        tabs.getChildAt(0).findViewById<View>(R.id.btnTabClose).performClick()
        assertEquals(2 to info, tabs.childCount to code(a))
        assertEquals(1, (0..1).count { tabs.getChildAt(it).findViewById<TextView>(R.id.tvTabName).typeface?.style == Typeface.BOLD })
        // The remaining tabs are util.py and .project_info, with the latter selected. Closing the
        // selected one shows util.py's saved text.
        tabs.getChildAt(1).findViewById<View>(R.id.btnTabClose).performClick()
        assertEquals(1 to "x = 1\ny = 2\n", tabs.childCount to code(a))
    }

    @Test
    fun opensFileAtLineOfSearchHit() {
        val dir = project("src/util.py" to "a = 1\nb = 2\nc = 3\n")
        val util = File(dir, "src/util.py")
        // EditorFragment's search hit: the file as project_path and target_line.
        var a = open(util, 3)
        assertEquals("demo" to View.GONE, a.v<Toolbar>(R.id.toolbar).title to overlay(a))
        assertEquals(12, edit(a).selectionStart)
        // (RunOutputActivity's jump, folder + file_path + line_number: RunOutputActivityTest.)
        a = open(File(dir, "missing"))
        assertEquals(true to "项目不存在", a.isFinishing to ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileTreeExpandsFiltersCreatesImportsRefreshesAndCloses() {
        val dir = project("main.py" to "", "src/util.py" to "")
        val a = open(dir)
        // Expanding src lists util.py right after it. Tapping src again collapses it back to three
        // rows.
        row(a, "src").performClick()
        assertEquals(listOf("src", "util.py", ".project_info", "main.py"), names(a))
        row(a, "src").performClick()
        assertEquals(3, names(a).size)
        // The filter ignores case: "UTIL" keeps only util.py, hides the src row itself, and shows
        // the clear button. Clearing brings back the three top rows.
        a.v<EditText>(R.id.etFileSearch).setText("UTIL")
        assertEquals(listOf("util.py") to View.VISIBLE, names(a) to a.v<View>(R.id.btnClearFileSearch).visibility)
        click(a, R.id.btnClearFileSearch)
        assertEquals(3, names(a).size)

        click(a, R.id.btnNewFolder)
        // answer types the name into the latest dialog and confirms it.
        answer("lib")
        click(a, R.id.btnNewFile)
        // An existing name is refused with a toast and the file is left as it was.
        answer("main.py")
        assertEquals("已存在同名文件", ShadowToast.getTextOfLatestToast())
        click(a, R.id.btnNewFile)
        // A slash in the name creates the missing folder "web" along with the file app.js.
        answer("web/app.js")
        assertTrue(File(dir, "lib").isDirectory && File(dir, "web/app.js").isFile)

        click(a, R.id.btnImportFile)
        // Import fires ACTION_GET_CONTENT for a result.
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val uri = Uri.parse("content://com.example.docs/notes.txt")
        // Robolectric's content resolver serves "note" for this URI. The file is then copied into
        // the project root under the URI's last segment, notes.txt.
        shadowOf(a.contentResolver).registerInputStream(uri, "note".byteInputStream())
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("note" to "已导入: notes.txt", File(dir, "notes.txt").readText() to ShadowToast.getTextOfLatestToast())

        File(dir, "zz.txt").writeText("")
        // There is no public getter for the refresh listener, so SwipeRefreshLayout's private
        // mListener is read by reflection. Calling it does what the pull gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(a.v(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A file written behind the activity's back shows up only after the refresh, and zz.txt
        // sorts last.
        assertEquals("zz.txt", names(a).last())

        click(a, R.id.btnCloseTree)
        // The close button hides the tree overlay.
        assertEquals(View.GONE, overlay(a))
    }

    @Test
    fun undoAndRedo() {
        // Every edit adds an undo step. After "b" and then "c" are inserted, two undos bring back
        // "a\n" and one redo reapplies "b", giving "ba\n".
        val a = openFile(project("main.py" to "a\n"), "main.py")
        click(a, R.id.btnUndo)
        assertEquals("没有可撤销的操作", ShadowToast.getTextOfLatestToast())
        edit(a).text.insert(0, "b")
        edit(a).text.insert(0, "c")
        click(a, R.id.btnUndo)
        click(a, R.id.btnUndo)
        assertEquals("a\n", code(a))
        click(a, R.id.btnRedo)
        assertEquals("ba\n", code(a))
        // A new edit after an undo clears the redo steps. The redo that follows changes nothing
        // and toasts "没有可重做的操作" (nothing to redo).
        edit(a).text.append("d")
        click(a, R.id.btnRedo)
        assertEquals("ba\nd" to "没有可重做的操作", code(a) to ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun findAndReplace() {
        val a = openFile(project("main.py" to "foo Foo foo\n"), "main.py")
        click(a, R.id.btnSearch)
        assertEquals(View.VISIBLE, a.v<View>(R.id.searchBar).visibility)
        val count = a.v<TextView>(R.id.tvMatchCount)
        a.v<EditText>(R.id.etSearch).setText("foo")
        // "foo Foo foo" has three matches ignoring case, and two with case on, at offsets 0 and 8.
        // Next moves to offset 8 as "2/2", and the following Next wraps back to "1/2".
        assertEquals("1/3", count.text.toString())
        a.v<CheckBox>(R.id.cbMatchCase).isChecked = true
        assertEquals("1/2", count.text.toString())
        click(a, R.id.btnNext)
        assertEquals("2/2" to 8, count.text.toString() to edit(a).selectionStart)
        click(a, R.id.btnNext)
        assertEquals("1/2", count.text.toString())
        click(a, R.id.btnToggleReplace)
        assertEquals(View.VISIBLE, a.v<View>(R.id.layoutReplace).visibility)
        a.v<EditText>(R.id.etReplace).setText("bar")
        // Replace changes only the current match, at 0. One match is left, which reads "1/1".
        click(a, R.id.btnReplace)
        assertEquals("bar Foo foo\n" to "1/1", code(a) to count.text.toString())
        a.v<CheckBox>(R.id.cbMatchCase).isChecked = false
        // With case off again, replace all changes both "Foo" and "foo".
        click(a, R.id.btnReplaceAll)
        assertEquals("bar bar bar\n", code(a))
        // After an edit in the editor, replace all, next and replace work on the text as it is now.
        a.v<EditText>(R.id.etSearch).setText("bar")
        a.v<EditText>(R.id.etReplace).setText("x")
        // The editor text becomes "bar bar\n" before replace all runs. Replace all therefore works
        // on the current text and gives "x x\n".
        edit(a).text.delete(0, 4)
        click(a, R.id.btnReplaceAll)
        assertEquals("x x\n", code(a))
        edit(a).text.insert(0, "bar bar ")
        // After "bar bar " is inserted there are two hits, and Next selects the second, at offset
        // 4.
        click(a, R.id.btnNext)
        assertEquals("2/2", count.text.toString())
        // Deleting four characters moves the remaining "bar" to offset 0. Replace finds it in the
        // current text, not at the old offset 4, and gives "x x x\n".
        edit(a).text.delete(0, 4)
        click(a, R.id.btnReplace)
        assertEquals("x x x\n", code(a))
        a.v<CheckBox>(R.id.cbRegex).isChecked = true
        // "b[" is an invalid regex. It reads "0/0" instead of failing.
        a.v<EditText>(R.id.etSearch).setText("b[")
        assertEquals("0/0", count.text.toString())
        click(a, R.id.btnCloseSearch)
        assertEquals(View.GONE, a.v<View>(R.id.searchBar).visibility)
    }

    @Test
    fun searchInFilesOpensHitAndHighlights() {
        val dir = project("main.py" to "print('hello')\n", "src/util.py" to "x = 1\n# Hello again\n")
        val a = open(dir)
        // Confirming with both the name and the content empty is refused with a toast.
        searchDialog(a).findViewById<View>(R.id.btnSearchConfirm)!!.performClick()
        assertEquals("请输入文件名或搜索内容", ShadowToast.getTextOfLatestToast())
        val list = search(a, content = "hello")!!
        // DeferredUpdateRunnable left the final counts in the progress dialog.
        assertTrue(texts(progress!!).any { it.startsWith("已扫描 3 个文件，找到 2 个\n") })
        // The order of results is not fixed, so the test looks up util.py's position among the
        // two.
        val item = list.adapter.getView((0..1).first { (list.adapter.getItem(it) as File).name == "util.py" }, null, list)
        assertEquals("# Hello again", item.findViewById<TextView>(R.id.tvSnippet).text.toString())
        // Tapping a result opens the file and carries the query into the find bar, which shows its
        // single match.
        item.performClick()
        assertEquals("x = 1\n# Hello again\n", code(a))
        assertEquals("hello" to "1/1", a.v<EditText>(R.id.etSearch).text.toString() to a.v<TextView>(R.id.tvMatchCount).text.toString())
        // The history dialog lists the last query and each hit as name and full path.
        searchDialog(a).findViewById<View>(R.id.btnSearchHistory)!!.performClick()
        val history = texts(ShadowDialog.getLatestDialog())
        assertTrue(history.toString(), "上次搜索: hello" in history && history.any { "util.py: ${File(dir, "src/util.py").absolutePath}" in it })
        // Case, an invalid regex, the top folder only and a size in KB narrow the search.
        assertEquals(null, search(a, content = "HELLO", case = true))
        // The invalid regex "(" gives no results rather than an error.
        assertEquals(null, search(a, content = "(", regex = true))
        // Without subfolders only main.py is searched, and "h.l+o" matches its "hello".
        assertEquals(1, search(a, content = "h.l+o", regex = true, subdirs = false)!!.count)
        // big.py is 3000 bytes, over 2 KB, while the other .py files are only a few bytes. A name
        // search for ".py" with a 2 KB minimum therefore leaves one hit.
        File(dir, "big.py").writeBytes(ByteArray(3000))
        assertEquals(1, search(a, name = ".py", minKb = "2")!!.count)
    }

    @Test
    fun sharesFileSelectionLineAndCopies() {
        val a = openFile(project("main.py" to "print('a')\nx = 1\n"), "main.py")
        // Option 0 shares "📄 " and the file name, a blank line, then the whole text.
        assertEquals("📄 main.py\n\nprint('a')\nx = 1\n", share(a, 0))
        edit(a).setSelection(0, 5)
        assertEquals("print", share(a, 1))
        // With nothing selected and the cursor at 13, inside line two (which starts at 11), option
        // 1 shares that whole line.
        edit(a).setSelection(13)
        assertEquals("x = 1", share(a, 1))
        // Option 2 starts no activity. It copies the whole text to the clipboard.
        assertEquals(null, share(a, 2))
        assertEquals("print('a')\nx = 1\n", a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun exportsProjectZipThroughFileProvider() {
        resetFileProviderRoots()
        val dir = project("main.py" to "print('a')\n", "src/util.py" to "x = 1\n")
        val a = openFile(dir, "main.py")
        // The appended line is not saved by the test. It still shows up in the zip, so exporting
        // writes the open file first.
        edit(a).text.append("# saved first\n")
        click(a, R.id.btnShare)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.llShareProject).performClick()
        var chooser: Intent? = null
        // The zip is made asynchronously, so the test waits for the chooser intent and keeps it.
        waitFor { shadowOf(a).nextStartedActivity?.also { chooser = it } != null }
        val uri = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.ixrivex.app.fileprovider/exports", uri.toString().substringBeforeLast('/'))
        // The zip is in the app's external Downloads folder and is named by the URI's last
        // segment. Every entry sits under the project name, "demo/".
        ZipFile(File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), uri.lastPathSegment!!)).use { z ->
            assertEquals(setOf("demo/.project_info", "demo/main.py", "demo/src/util.py"), z.entries().toList().map { it.name }.toSet())
            assertEquals("print('a')\n# saved first\n", z.getInputStream(z.getEntry("demo/main.py")).reader().readText())
        }
        ShadowEnvironment.setExternalStorageState("unknown") // no external storage: its files folder is null
        click(a, R.id.btnShare)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.llShareProject).performClick()
        // With no external storage the export ends with the toast "无法访问存储" (cannot access
        // storage).
        waitFor { ShadowToast.getTextOfLatestToast() == "无法访问存储" }
    }

    @Test
    fun packagesPerLanguageAndPreviewsHtml() {
        // The Go and C/C++ packages are written to the public Downloads folder, which the test
        // creates first.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // The Go template keeps its source under cmd/.
        val dir = project("index.html" to "<p>hi</p>", "cmd/app/main.go" to "package main\n", "main.cpp" to "int main() {}\n")
        val a = open(dir)
        click(a, R.id.btnTreePackage)
        var list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // With index.html, a Go file and a C++ file present, the menu offers the HTML preview and
        // one APK option for each kind.
        assertEquals(listOf("预览 HTML", "打包为 APK (HTML)", "打包为 APK (C/C++)", "打包为 APK (Go)"), (0..3).map { list.adapter.getItem(it) })
        val toasts = ShadowToast.shownToastCount()
        // Position 3 is the Go package.
        list.performItemClick(null, 3, 3)
        assertEquals(toasts, ShadowToast.shownToastCount()) // the zip is made off the main thread
        waitFor { ShadowToast.shownToastCount() > toasts }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Go 项目打包完成"))
        // The Go zip starts with "demo_go_". It keeps the source under src/ with its cmd/app path,
        // and adds 打包说明.txt (packaging notes).
        ZipFile(downloads.listFiles()!!.single { it.name.startsWith("demo_go_") }).use {
            assertTrue(it.getEntry("src/cmd/app/main.go") != null && it.getEntry("打包说明.txt") != null)
        }
        click(a, R.id.btnTreePackage)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        waitFor { ShadowToast.shownToastCount() > toasts + 1 }
        ZipFile(downloads.listFiles()!!.single { it.name.startsWith("demo_c-c++_") }).use { assertTrue(it.getEntry("src/main.cpp") != null) }
        // btnPackage opens the same menu from the editor, and item 0 starts HtmlPreviewActivity.
        click(a, R.id.btnPackage)
        list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(null, 0, 0)
        var started: Intent? = null
        waitFor { shadowOf(a).nextStartedActivity?.also { started = it } != null }
        val preview = Robolectric.buildActivity(HtmlPreviewActivity::class.java, started).setup().get()
        // The preview's WebView is the first child of its content view, and it loads index.html as
        // a file URL.
        val web = preview.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("file://${dir.absolutePath}/index.html", shadowOf(web).lastLoadedUrl)
        File(dir, "index.html").delete()
        File(dir, "cmd").deleteRecursively()
        File(dir, "main.cpp").delete()
        // With no HTML, Go or C/C++ file left, btnPackage only toasts that nothing can be
        // packaged.
        click(a, R.id.btnPackage)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("项目中没有可打包的文件"))
    }

    @Test
    fun symbolBarInsertsAtCursor() {
        val a = openFile(project("main.py" to "ab"), "main.py")
        // The cursor sits between "a" and "b". The "{" button inserts that single character there,
        // with no closing brace added.
        edit(a).setSelection(1)
        val symbols = a.v<ViewGroup>(R.id.symbolsContainer)
        (0 until symbols.childCount).map { symbols.getChildAt(it) as TextView }.first { it.text == "{" }.performClick()
        assertEquals("a{b", code(a))
    }

    @Test
    fun formatMenuReindentsAndRecolours() {
        // Formatting indents each brace level by four spaces. "} else {" goes back one level and
        // opens the next at the same depth.
        val a = openFile(project("Main.kt" to "fun main() {\nif (x) {\nprintln(1)\n} else {\n// fun\n}\n}\n"), "Main.kt")
        menu(a, "格式化代码")
        val text = edit(a).text
        assertEquals("fun main() {\n    if (x) {\n        println(1)\n    } else {\n        // fun\n    }\n}\n", text.toString())
        val colour = { at: Int -> text.getSpans(at, at + 1, ForegroundColorSpan::class.java).map { it.foregroundColor } }
        // "fun" at offset 0 gets the keyword colour. The "fun" inside "// fun" has only the
        // comment colour.
        assertEquals(listOf(0xFFCC7832.toInt()), colour(0))
        assertEquals(listOf(0xFF808080.toInt()), colour(text.indexOf("// fun") + 3))
    }

    // ===== helpers =====

    private var progress: Dialog? = null

    /**
     * Each pair is a path relative to the project and its text. Missing parent folders are
     * created.
     */
    private fun project(vararg files: Pair<String, String>): File {
        val dir = File(app.filesDir, "灵码项目/demo").apply { mkdirs() }
        File(dir, ".project_info").writeText("项目名称: demo\n语言: Python")
        files.forEach { (path, text) -> File(dir, path).apply { parentFile!!.mkdirs() }.writeText(text) }
        return dir
    }

    /**
     * The path may be a folder or a single file. target_line is only added when it is positive.
     */
    private fun open(path: File, line: Int = 0): EditorActivity {
        val intent = Intent(app, EditorActivity::class.java).putExtra("project_path", path.absolutePath)
        if (line > 0) intent.putExtra("target_line", line)
        return Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
    }

    /**
     * Tapping the named row opens that file and hides the tree.
     */
    private fun openFile(dir: File, name: String) = open(dir).also { row(it, name).performClick() }

    /**
     * The type parameter lets each call pick the view class it expects.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    private fun click(a: Activity, id: Int) = a.v<View>(id).performClick()

    /**
     * The file tree overlay's visibility, VISIBLE or GONE, shows whether the tree is open.
     */
    private fun overlay(a: EditorActivity) = a.v<View>(R.id.fileTreeOverlay).visibility

    /**
     * getEditText gives the editable view, for setting text and the cursor.
     */
    private fun edit(a: EditorActivity) = a.v<EditorView>(R.id.editorView).getEditText()

    private fun code(a: EditorActivity) = a.v<EditorView>(R.id.editorView).getCode()

    /**
     * The RecyclerView has no child rows until it is measured and laid out. Measuring it at 3000
     * px square binds the rows, which are then listed in display order.
     */
    private fun rows(a: EditorActivity): List<View> {
        val rv = a.v<RecyclerView>(R.id.fileTreeRecyclerView)
        val spec = View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY)
        rv.measure(spec, spec)
        rv.layout(0, 0, 3000, 3000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun names(a: EditorActivity) = rows(a).map { it.findViewById<TextView>(R.id.tvName).text.toString() }

    /**
     * The row whose name text equals the given name.
     */
    private fun row(a: EditorActivity, name: String) = rows(a)[names(a).indexOf(name)]

    /**
     * The first ImageButton in the toolbar is the navigation button that reopens the file tree.
     */
    private fun navigation(a: EditorActivity) = a.v<Toolbar>(R.id.toolbar).let { t -> (0 until t.childCount).map { t.getChildAt(it) }.first { it is ImageButton } }

    /**
     * The item is picked by its title and invoked through MenuItemImpl, which dispatches it as a
     * tap on the menu would.
     */
    private fun menu(a: EditorActivity, title: String) {
        val menu = a.v<Toolbar>(R.id.toolbar).menu
        ((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title } as MenuItemImpl).invoke()
    }

    /**
     * Lists the view itself and then, depth first, every view below it.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * EditText extends TextView, so typed text is included.
     */
    private fun texts(d: Dialog) = views(d.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * After the positive button, the main looper is idled so that any work the dialog posted has
     * run before the test goes on.
     */
    private fun answer(name: String) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(name)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun searchDialog(a: EditorActivity): Dialog {
        menu(a, "在文件中搜索")
        return ShadowDialog.getLatestDialog()
    }

    /** Runs a search in files from its dialog; the results list, or null after "未找到匹配的文件". */
    private fun search(a: EditorActivity, name: String = "", content: String = "", case: Boolean = false,
                       regex: Boolean = false, subdirs: Boolean = true, minKb: String = ""): ListView? {
        // Every field and box is set on each call, so an unused criterion is left empty.
        val d = searchDialog(a)
        d.findViewById<EditText>(R.id.etSearchFileName).setText(name)
        d.findViewById<EditText>(R.id.etContentSearch).setText(content)
        d.findViewById<EditText>(R.id.etSizeMin).setText(minKb)
        d.findViewById<CheckBox>(R.id.cbCaseSensitive).isChecked = case
        d.findViewById<CheckBox>(R.id.cbRegex).isChecked = regex
        d.findViewById<CheckBox>(R.id.cbSearchSubdirectories).isChecked = subdirs
        // Clearing the toasts keeps an earlier "未找到匹配的文件" (no matching files) toast from ending
        // the wait at once.
        ShadowToast.reset()
        d.findViewById<View>(R.id.btnSearchConfirm).performClick()
        // Right after confirming, the latest dialog is the progress dialog, which is kept for the
        // counts.
        progress = ShadowDialog.getLatestDialog()
        var list: ListView? = null
        waitFor {
            // The wait ends when a dialog holds a ListView backed by SearchResultsAdapter, or when
            // the not-found toast appears.
            list = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ListView>().firstOrNull { it.adapter is SearchResultsAdapter }
            list != null || ShadowToast.getTextOfLatestToast() == "未找到匹配的文件"
        }
        return list
    }

    /** Share dialog -> the file -> ShareHelper's option; returns the text shared, if any. */
    private fun share(a: EditorActivity, option: Int): String? {
        // The share dialog first offers the file or the project. Picking the file opens a second
        // list, where option picks the item to share.
        click(a, R.id.btnShare)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.llShareFile).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
        // The shared text is read from the intent wrapped in the chooser's EXTRA_INTENT. It is
        // null when no activity was started.
        return shadowOf(a).nextStartedActivity?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)
    }
}
