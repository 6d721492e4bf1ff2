/*
 * Tests of the Projects tab (EditorFragment, page 0 of MainActivity): the list in recent order, the
 * long-press menu with ProjectConfigActivity, the folder import, the search of all projects and
 * CreateProjectActivity.
 */
package com.ixrivex.app.projects

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.ixrivex.app.MainActivity
import com.ixrivex.app.R
import com.ixrivex.app.ui.editor.EditorActivity
import com.ixrivex.app.ui.editor.ProjectConfigActivity
import com.ixrivex.app.ui.files.ProjectHistoryManager
import com.ixrivex.app.ui.files.ProjectHistoryManager.ActionType
import com.ixrivex.app.ui.project.CreateProjectActivity
import com.ixrivex.app.waitFor
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Each test builds a fresh MainActivity with Robolectric and drives the Projects tab, which is the
 * fragment tagged f0. It then checks the files under the projects root, the toasts, the dialogs
 * and the intents that were started.
 */
@RunWith(RobolectricTestRunner::class)
class ProjectListTest {

    /**
     * Lazy, so the controller is built on first use in start, and every later getter reads the
     * same activity.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java) }
    private val activity get() = controller.get()
    /**
     * The tab is looked up by tag on each call, so its view is read again after any pause and
     * resume; the "!!" fails the test at once if the fragment is missing.
     */
    private val tab get() = activity.supportFragmentManager.findFragmentByTag("f0")!!.requireView()
    /**
     * Projects live in this folder inside the app's private files dir, and every file check in
     * these tests is resolved against it.
     */
    private val root get() = File(activity.filesDir, "灵码项目")

    /**
     * Runs every task queued on the main looper, since Robolectric's paused looper runs posted
     * work only when told to.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun start() {
        // setup drives create, start, resume and visible; idle then lets posted work, such as the
        // first list load and the sample project, finish.
        controller.setup()
        idle()
    }

    /**
     * Pause then resume makes the tab reload its list from disk, which is how projects written
     * straight to files appear as rows.
     */
    private fun resume() = controller.pause().resume().also { idle() }

    /**
     * RecyclerView binds no rows until it is measured and laid out, so a fixed 1080 by 4000 pixel
     * box is forced first; a row below that height would have no view holder and the "!!" would
     * fail.
     */
    private fun rows(list: RecyclerView = tab.findViewById(R.id.fileRecyclerView)): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // Returns one item view per adapter position, in adapter order, so index 0 is the top row.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun names() = rows().map { it.text(R.id.tvProjectName) }

    /**
     * first throws when no row has that name, which turns a missing project into a test failure.
     */
    private fun row(name: String) = rows().first { it.text(R.id.tvProjectName) == name }

    /**
     * Creates the project folder and then each file with its parent folders, so nested paths such
     * as js/app.js work.
     */
    private fun project(name: String, vararg files: Pair<String, String>) = File(root, name).mkdirs().also {
        files.forEach { (path, text) -> File(root, "$name/$path").apply { parentFile!!.mkdirs() }.writeText(text) }
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call uses up one intent.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun listShowsSampleThenRecentFirstAndOpens() {
        // On first launch the tab creates the projects root and a sample project, which shows up
        // as the checked toast and row.
        assertEquals("已创建项目目录", ShadowToast.getTextOfLatestToast())
        assertEquals("Kotlin", row("示例项目").text(R.id.tvLanguage))
        assertEquals("com.example.demo", row("示例项目").text(R.id.tvPackage))

        // Alpha and Beta exist only on disk; resume makes them appear as rows.
        project("Alpha")
        project("Beta")
        resume()
        // Tapping a row starts EditorActivity with the project folder's absolute path as
        // project_path.
        row("Beta").performClick()
        val intent = started()
        assertEquals(EditorActivity::class.java.name, intent.component!!.className)
        assertEquals(File(root, "Beta").absolutePath, intent.getStringExtra("project_path"))
        // After the editor has opened it, the project moves to the top of the list and gets a
        // recent-time label, while projects never opened keep that label hidden.
        resume()
        assertEquals("Beta", names()[0])
        assertEquals("最近打开: 刚刚", row("Beta").text(R.id.tvRecentTime))
        assertEquals(View.GONE, row("Alpha").findViewById<View>(R.id.tvRecentTime).visibility)
    }

    /**
     * A long-press opens an AlertDialog list; the item is found by its text among the first four
     * entries, so the menu needs at least four items, one of them the wanted item.
     */
    private fun longPress(name: String, item: String) {
        row(name).performLongClick()
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(menu).clickOnItem((0 until 4).first { menu.listView.adapter.getItem(it) == item })
        idle()
    }

    /**
     * With text, the dialog's custom view is cast to EditText and filled before the positive
     * button is pressed; without text the dialog is only confirmed.
     */
    private fun confirm(text: String? = null) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (text != null) (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Pairs each history entry's action with its path, in the order loadHistory returns them.
     */
    private fun history() = ProjectHistoryManager(activity).loadHistory().map { it.action to it.filePath }

    /**
     * Builds the config screen from the intent that the long-press menu started, so its fields are
     * filled from that project.
     */
    private fun config(intent: Intent) = Robolectric.buildActivity(ProjectConfigActivity::class.java, intent).setup().get()

    @Test
    fun longPressRenameConfigCopyPathDelete() {
        project("Alpha")
        resume()
        // Renaming moves the folder on disk; names are compared sorted because the row order
        // follows recent use.
        longPress("Alpha", "重命名")
        confirm("Beta")
        assertTrue(File(root, "Beta").isDirectory)
        assertEquals(listOf("Beta", "示例项目"), names().sorted())

        longPress("示例项目", "修改配置")
        val screen = config(started())
        assertEquals("com.example.demo", screen.findViewById<EditText>(R.id.etConfigPackage).text.toString())
        // A blank name must be refused with an error on the field, and the screen must stay open.
        val name = screen.findViewById<EditText>(R.id.etConfigName).apply { setText(" ") }
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("项目名称不能为空", name.error.toString())
        assertFalse(screen.isFinishing)
        name.setText("Gamma")
        screen.findViewById<EditText>(R.id.etConfigAuthor).setText("张三")
        screen.findViewById<Button>(R.id.btnSave).performClick()
        assertTrue(screen.isFinishing)
        // Saving writes .project_info as five labelled lines and renames the folder, so the sample
        // project's folder ends up as Gamma.
        assertEquals("项目名称: Gamma\n包名: com.example.demo\n语言: Kotlin\n作者: 张三\n描述: ",
            File(root, "Gamma/.project_info").readText())
        resume()
        assertEquals(listOf("Beta", "Gamma"), names().sorted())

        longPress("Gamma", "复制路径")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // Copy path puts the folder's absolute path in the first clip item.
        assertEquals(File(root, "Gamma").absolutePath, clipboard.primaryClip!!.getItemAt(0).text.toString())

        longPress("Beta", "删除")
        confirm()
        assertFalse(File(root, "Beta").exists())
        assertEquals(listOf("Gamma"), names())
        // History is newest first: the delete of Beta, then the config rename of the sample
        // project, then the first rename of Alpha, each keyed by the old folder's absolute path.
        assertEquals(listOf(ActionType.DELETE to "Beta", ActionType.RENAME to "示例项目", ActionType.RENAME to "Alpha")
            .map { (action, name) -> action to File(root, name).absolutePath }, history())
    }

    /** The system picker's answer: the tree URI of the folder picked. */
    private fun pickFolder(docId: String, tree: Boolean = true) {
        // The import button must request a document tree, and the test answers that request
        // itself.
        tab.findViewById<View>(R.id.btnImport).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.action)
        val authority = "com.android.externalstorage.documents"
        // With tree false a plain document URI is sent instead, which the import must reject.
        val uri = if (tree) DocumentsContract.buildTreeDocumentUri(authority, docId) else DocumentsContract.buildDocumentUri(authority, docId)
        // RESULT_OK with the URI as data stands for the user having picked that folder.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    @Test
    fun importCopiesPickedFolder() {
        // The doc id primary:Demo maps to this folder under external storage, so the test writes
        // the folder there first.
        val demo = File(Environment.getExternalStorageDirectory(), "Demo")
        File(demo, "src").mkdirs()
        File(demo, "src/app.py").writeText("print('hi')")
        // Counting toasts before the import checks that the import shows exactly one toast.
        val toasts = ShadowToast.shownToastCount()
        pickFolder("primary:Demo")
        assertEquals("print('hi')", File(root, "Demo/src/app.py").readText())
        assertEquals("项目「Demo」导入成功！", ShadowToast.getTextOfLatestToast())
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertTrue("Demo" in names())
    }

    @Test
    fun importOverwriteAndNoFolder() {
        File(Environment.getExternalStorageDirectory(), "Demo").mkdirs()
        File(Environment.getExternalStorageDirectory(), "Demo/main.go").writeText("package main")
        // A project with the same name already exists, so the import must ask before overwriting
        // it.
        project("Demo", "old.txt" to "old")
        pickFolder("primary:Demo")
        assertEquals("项目已存在", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        // Confirming replaces the old folder as a whole: files that were only in the old project
        // are gone.
        confirm()
        assertFalse(File(root, "Demo/old.txt").exists())
        assertEquals("package main", File(root, "Demo/main.go").readText())

        // A tree URI for a folder that does not exist gives one toast, and a non-tree URI gives
        // another.
        pickFolder("primary:Missing")
        assertEquals("选择的不是有效文件夹", ShadowToast.getTextOfLatestToast())
        pickFolder("primary:Demo", tree = false)
        assertEquals("无法获取文件夹路径", ShadowToast.getTextOfLatestToast())
    }

    private fun openSearch(): AlertDialog {
        tab.findViewById<View>(R.id.btnSearchProject).performClick()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Sets the query and both options, then clears the count text, so that waitFor sees the text
     * of this search and not the one left over from the previous search.
     */
    private fun AlertDialog.search(query: String, caseSensitive: Boolean = false, regex: Boolean = false): String {
        findViewById<EditText>(R.id.etSearchQuery).setText(query)
        findViewById<CheckBox>(R.id.cbCaseSensitive).isChecked = caseSensitive
        findViewById<CheckBox>(R.id.cbRegex).isChecked = regex
        val count = findViewById<TextView>(R.id.tvResultCount).apply { text = "" }
        findViewById<Button>(R.id.btnSearch).performClick()
        // The count text is awaited rather than read at once after the click.
        waitFor { count.text.startsWith("找到") }
        return count.text.toString()
    }

    @Test
    fun searchOpensEditorAtLine() {
        project("Web", "js/app.js" to "const a = 1\nconsole.log(a)\n")
        val dialog = openSearch()
        assertEquals("找到 1 个结果", dialog.search("console.log"))
        // The results list is laid out the same way as the project list so its rows can be
        // reached.
        val hit = rows(dialog.findViewById(R.id.rvSearchResults))[0]
        assertEquals("行 2", hit.text(R.id.tvLineNumber))
        // Tapping a hit closes the dialog and opens the editor with the file's path as
        // project_path and the line number as target_line.
        hit.performClick()
        assertFalse(dialog.isShowing)
        val intent = started()
        assertEquals(EditorActivity::class.java.name, intent.component!!.className)
        assertEquals(File(root, "Web/js/app.js").absolutePath, intent.getStringExtra("project_path"))
        assertEquals(2, intent.getIntExtra("target_line", 0))
    }

    @Test
    fun searchCaseRegexHiddenAndBinary() {
        project("Web", "a.txt" to "Hello a.b\naxb\n", ".git/config" to "Hello", "logo.png" to "Hello")
        val dialog = openSearch()
        // An empty query is refused with a toast before any search runs.
        dialog.findViewById<Button>(R.id.btnSearch).performClick()
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast())
        // the sample project's Main.kt holds "Hello, 灵码!"
        assertEquals("找到 2 个结果", dialog.search("hello"))
        // Since the case-blind search found only two hits, .git/config and logo.png were skipped
        // even though both hold Hello; a case-sensitive "hello" finds nothing, because every file
        // has a capital H.
        assertEquals("找到 0 个结果", dialog.search("hello", caseSensitive = true))
        // As plain text, a.b matches only the first line of a.txt; as a regex, the dot also
        // matches the x in axb, which gives two hits.
        assertEquals("找到 1 个结果", dialog.search("a.b"))
        assertEquals("找到 2 个结果", dialog.search("a.b", regex = true))
    }

    /**
     * Opens CreateProjectActivity from the tab's menu button with the intent it started, fills the
     * three fields, runs more for extra steps and then taps create; the activity is returned so
     * tests can check field errors or isFinishing.
     */
    private fun create(name: String, pkg: String, language: String, more: (Activity) -> Unit = {}): Activity {
        tab.findViewById<View>(R.id.btnMenu).performClick()
        return Robolectric.buildActivity(CreateProjectActivity::class.java, started()).setup().get().apply {
            findViewById<EditText>(R.id.etProjectName).setText(name)
            findViewById<EditText>(R.id.etPackageName).setText(pkg)
            findViewById<EditText>(R.id.etLanguage).setText(language)
            more(this)
            findViewById<View>(R.id.btnCreate).performClick()
        }
    }

    @Test
    fun createWritesInfoTemplateHistory() {
        // The language is left empty so that the block can pick it through the dropdown.
        val screen = create("Hello World", "com.example.hello", "") {
            val language = it.findViewById<AutoCompleteTextView>(R.id.etLanguage)
            language.setText("Kot") // the dropdown filters down to Kotlin alone
            // The adapter count is awaited before the list is opened, so that the filtered list is
            // in place.
            waitFor { language.adapter.count == 1 }
            language.performClick() // a tap opens the filtered list
            idle()
            ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0)
            assertEquals("Kotlin", language.text.toString())
            // Picking Kotlin makes the JDK section visible.
            assertEquals(View.VISIBLE, it.findViewById<View>(R.id.jdkLayout).visibility)
            it.findViewById<EditText>(R.id.etAuthor).setText("张三")
            it.findViewById<EditText>(R.id.etDescription).setText("第一个项目")
        }
        assertTrue(screen.isFinishing)
        assertEquals("项目 'Hello World' 创建成功！", ShadowToast.getTextOfLatestToast())
        assertEquals("项目名称: Hello World\n包名: com.example.hello\n语言: Kotlin\n作者: 张三\n描述: 第一个项目",
            File(root, "Hello World/.project_info").readText())
        // The source goes under src/main/kotlin, followed by the package name turned into folders.
        val main = File(root, "Hello World/src/main/kotlin/com/example/hello/Main.kt").readText()
        assertTrue(main, main.startsWith("package com.example.hello\n") && main.contains("Hello from Hello World!"))
        val readme = File(root, "Hello World/README.md").readText()
        // The README holds a kotlinc command with that same source path.
        assertTrue(readme, readme.contains("kotlinc src/main/kotlin/com/example/hello/Main.kt "))
        // Creating a project adds a single CREATE entry for the new folder.
        assertEquals(listOf(ActionType.CREATE to File(root, "Hello World").absolutePath), history())
    }

    @Test
    fun createTemplatePerLanguage() {
        // Each language maps to a space-separated list of paths its template must create;
        // README.md is appended and checked for all of them.
        mapOf(
            "HTML" to "index.html style.css script.js", "Java" to "src/main/java/com/demo/Main.java",
            "Python" to "main.py my_app/hello.py my_app/__init__.py", "C++" to "src/main.cpp CMakeLists.txt include",
            "JavaScript" to "package.json index.js", "Go" to "go.mod cmd/myapp/main.go", "Rust" to "Cargo.toml src/main.rs"
        ).forEach { (language, files) ->
            create("My App", "com.demo", language)
            for (file in "$files README.md".split(" ")) assertTrue("$language: $file", File(root, "My App/$file").exists())
            // For Java the list is a single path, so the README must hold javac followed by that
            // path.
            if (language == "Java") assertTrue(File(root, "My App/README.md").readText().contains("javac $files\n"))
            // In the CMake target name, the space in My App becomes an underscore.
            if (language == "C++") assertTrue(File(root, "My App/CMakeLists.txt").readText().contains("add_executable(My_App src/main.cpp)"))
            // The folder is deleted so the next language can reuse the same project name.
            File(root, "My App").deleteRecursively()
        }
        create("my-app.v2", "com.demo", "Python")
        // For Python the name my-app.v2 gives the module my_app_v2, with the dash and the dot both
        // turned into underscores.
        assertTrue(File(root, "my-app.v2/main.py").readText().contains("from my_app_v2 import hello\n"))
    }

    @Test
    fun createRefusesBadInputAndExisting() {
        // Each case gives the name, package and language, then the field that must show the error
        // and the error text.
        listOf(
            Triple(listOf(" ", "com.demo", "Go"), R.id.etProjectName, "请输入项目名称"),
            Triple(listOf("A", "", "Go"), R.id.etPackageName, "请输入包名"),
            Triple(listOf("A", "com..Demo", "Go"), R.id.etPackageName, "包名格式不正确"),
            Triple(listOf("A", "com.demo", ""), R.id.etLanguage, "请选择语言")
        ).forEach { (values, field, error) ->
            val screen = create(values[0], values[1], values[2])
            assertEquals(error, screen.findViewById<EditText>(field).error?.toString())
            // A refused form stays open and writes no folder.
            assertFalse(screen.isFinishing || File(root, "A").exists())
        }
        // The sample project already exists, so creating it again is refused with a toast and no
        // go.mod is written into it.
        val screen = create("示例项目", "com.demo", "Go")
        assertEquals("项目已存在", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing || File(root, "示例项目/go.mod").exists())
    }
}
