/*
 * Tests of the Files tab (FilesFragment on MainActivity's page 1): browsing and filtering,
 * multi-select with batch delete and move, drag reordering, statistics, ZIP export and history.
 */
package com.ixrivex.app.ui.files

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ixrivex.app.MainActivity
import com.ixrivex.app.R
import com.ixrivex.app.resetFileProviderRoots
import com.ixrivex.app.ui.project.CreateProjectActivity
import com.ixrivex.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.zip.ZipInputStream

/**
 * Each test writes files under root, opens MainActivity on the Files page, and reads the rows as
 * TextViews whose text it parses into names.
 */
@RunWith(RobolectricTestRunner::class)
class FilesFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private val root = File(app.filesDir, "灵码项目")

    /**
     * Runs the main looper's queued tasks, since clicks and text changes post their list updates
     * there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Creates any missing parent folders, so nested paths like "Alpha/a.txt" also create the
     * folder Alpha.
     */
    private fun file(path: String, text: String = "x") =
        File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /** Starts the app and taps the Files tab; returns the Files page's view. */
    private fun openFiles(): View {
        // The fragment is found by type among the activity's fragments, so the view returned is
        // the Files page's whatever its position.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tabDiscover).performClick()
        idle()
        return activity.supportFragmentManager.fragments.first { it is FilesFragment }.requireView()
    }

    private fun list(v: View) = v.findViewById<RecyclerView>(R.id.fileRecyclerView)

    /** Names in the rows shown, as "✓ 📄 b.txt (3B)" -> "b.txt". */
    private fun names(v: View): List<String> {
        idle()
        val rv = list(v)
        // Only attached children are read, so rows scrolled off screen are missing. Parsing "✓ 📄
        // b.txt (3B)": removePrefix gives "📄 b.txt (3B)", substringAfter(' ') gives "b.txt (3B)",
        // and substringBefore(" (") gives "b.txt".
        return (0 until rv.childCount).map {
            (rv.getChildAt(it) as TextView).text.toString().removePrefix("✓ ").substringAfter(' ').substringBefore(" (")
        }
    }

    private fun row(v: View, name: String): View {
        val rv = list(v)
        // The row is looked up by its index in names, which also idles the looper so the list is
        // current.
        return rv.getChildAt(names(v).indexOf(name))
    }

    private fun click(v: View, id: Int) { v.findViewById<View>(id).performClick(); idle() }

    /**
     * The latest dialog is cast to the framework AlertDialog the fragment uses, not the AppCompat
     * one.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun press(button: Int) { dialog().getButton(button).performClick(); idle() }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun browseFilterOpenPreviewAndGoUp() {
        file("Alpha/a.txt", "hello")
        file("b.txt", "y".repeat(250))
        file("c.md")
        val v = openFiles()
        // Sets are compared because this test does not check the order.
        assertEquals(setOf("Alpha", "b.txt", "c.md"), names(v).toSet())

        val search = v.findViewById<EditText>(R.id.searchFiles)
        // "ALP" still finds Alpha, so the filter ignores case.
        search.setText("ALP")
        assertEquals(listOf("Alpha"), names(v))
        search.setText("zzz")
        assertEquals("🔍 未找到 \"zzz\"", text(v, R.id.emptyText))
        search.setText("")
        assertEquals(3, names(v).size)

        // A file shows a preview cut to 200 characters.
        row(v, "b.txt").performClick(); idle()
        // b.txt holds 250 characters. The preview keeps the first 200 and appends "...".
        assertEquals("y".repeat(200) + "...", shadowOf(dialog()).message.toString())

        // Tapping a folder opens it in place and toasts. Tapping the title goes back up one level.
        row(v, "Alpha").performClick()
        assertEquals("📁 进入 Alpha，点击标题返回", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("a.txt"), names(v))

        click(v, R.id.tvTitle)
        assertEquals("📁 返回 灵码项目", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("Alpha", "b.txt", "c.md"), names(v).toSet())
        // At the root a title tap only toasts and the list stays the same.
        click(v, R.id.tvTitle)
        assertEquals("已在根目录", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("Alpha", "b.txt", "c.md"), names(v).toSet())
    }

    @Test
    fun multiSelectBatchDeleteAndMove() {
        file("Alpha/a.txt")
        file("b.txt")
        file("c.md")
        File(root, "Beta").mkdirs()
        val v = openFiles()

        // Unticking the only selected row leaves multi-select mode.
        row(v, "b.txt").performLongClick(); idle()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.batchActionBar).visibility)
        assertTrue((row(v, "b.txt") as TextView).text.startsWith("✓ "))
        row(v, "b.txt").performClick(); idle()
        assertEquals("已退出选择模式", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, v.findViewById<View>(R.id.batchActionBar).visibility)

        row(v, "Alpha").performLongClick(); idle()
        row(v, "b.txt").performClick(); idle()
        // A long press starts multi-select with that row ticked. Each later tap adds a row, giving
        // a folder and a file here.
        assertEquals("✓ 已选 2 项", text(v, R.id.selectModeText))
        click(v, R.id.btnDelete)
        assertEquals("确认删除", shadowOf(dialog()).title.toString())
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("已删除 2 项", ShadowToast.getTextOfLatestToast())
        // Deleting the folder removes its contents with it.
        assertFalse(File(root, "Alpha").exists() || File(root, "b.txt").exists())
        assertEquals(setOf("Beta", "c.md"), names(v).toSet())
        assertEquals(View.GONE, v.findViewById<View>(R.id.batchActionBar).visibility)

        row(v, "c.md").performLongClick(); idle()
        click(v, R.id.btnMove)
        // The move targets are the root and its remaining folder Beta. Alpha is gone by now.
        val items = shadowOf(dialog()).items.map { it.toString() }
        assertEquals(setOf("灵码项目", "Beta"), items.toSet())
        shadowOf(dialog()).clickOnItem(items.indexOf("Beta")); idle()
        assertEquals("移动完成：成功 1 项，失败 0 项", ShadowToast.getTextOfLatestToast())
        assertTrue(File(root, "Beta/c.md").exists())
        // After the move, only Beta is left at the root.
        assertEquals(listOf("Beta"), names(v))

        // A name already taken in the target is not overwritten; the move counts as failed.
        file("c.md", "new")
        // Entering Beta and going back up reloads the root, so the newly written c.md gets a row.
        row(v, "Beta").performClick(); click(v, R.id.tvTitle)
        row(v, "c.md").performLongClick(); idle()
        click(v, R.id.btnMove)
        shadowOf(dialog()).clickOnItem(shadowOf(dialog()).items.map { it.toString() }.indexOf("Beta")); idle()
        assertEquals("移动完成：成功 0 项，失败 1 项", ShadowToast.getTextOfLatestToast())
        // Beta/c.md keeps its old content "x", not "new".
        assertEquals("x", File(root, "Beta/c.md").readText())
    }

    // A tall screen keeps every row on it once the batch bar takes its place.
    @Test @Config(qualifiers = "h1000dp")
    fun dragReordersAndOrderIsKept() {
        file("a.txt"); file("b.txt"); file("c.txt"); file("D/d.txt")
        val v = openFiles()
        val rv = list(v)
        // The drag helper is the list's first item decoration. Its callback is read from the
        // private field mCallback by reflection.
        val helper = rv.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val before = names(v)
        fun holder(name: String) = rv.findViewHolderForAdapterPosition(before.indexOf(name))!!

        // A folder does not swap with a file.
        assertFalse(callback.onMove(rv, holder("D"), holder("a.txt")))

        // Hold a.txt past the long-press time, move onto b.txt and let go: the row is ticked, the
        // two swap and the order is saved.
        val from = holder("a.txt").itemView
        val to = holder("b.txt").itemView
        // All events of the gesture share one down time, as a real touch stream does.
        val down = SystemClock.uptimeMillis()
        val y = from.top + 10f
        fun touch(action: Int, dy: Int) = rv.dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 10f, y + dy, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        // Idling past the long-press timeout fires the long press, which ticks the row and starts
        // the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        assertEquals("✓ 已选 1 项", text(v, R.id.selectModeText))
        // The list takes the first move from the row; the second, just past b.txt's edge, swaps.
        val dy = to.top - from.top + Integer.signum(to.top - from.top) * 2
        for (action in listOf(MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) touch(action, dy)
        // A second of idling lets the drop animation finish before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue((row(v, "a.txt") as TextView).text.startsWith("✓ "))
        // The expected order is the old order with a.txt and b.txt exchanged.
        val dragged = before.map { mapOf("a.txt" to "b.txt", "b.txt" to "a.txt")[it] ?: it }
        assertEquals(dragged, names(v))

        // While a search hides D, the first and last rows swap, the dragged row stays bound at its
        // new place, and clearing the search shows every entry.
        val search = v.findViewById<EditText>(R.id.searchFiles).apply { setText("txt") }
        // With D filtered out, the shown positions no longer match the full list's positions.
        val shown = names(v)
        val first = rv.findViewHolderForAdapterPosition(0)!!
        assertTrue(callback.onMove(rv, first, rv.findViewHolderForAdapterPosition(2)!!))
        // After onMove the dragged holder reports position 2, so it is rebound at its new place.
        assertEquals(2, first.adapterPosition)
        // clearView ends the drag as a release would.
        callback.clearView(rv, first)
        search.setText("")
        // The swap is applied to the full saved list by exchanging the names of the shown first
        // and last rows.
        val swapped = dragged.map { mapOf(shown[0] to shown[2], shown[2] to shown[0])[it] ?: it }
        assertEquals(swapped, names(v))

        // Reopened, the saved order stays; a removed entry drops out and a new one comes last.
        File(root, "D").deleteRecursively()
        file("e.txt")
        // A fresh activity shows the saved order: D drops out and the new e.txt is appended last.
        assertEquals(swapped.minus("D") + "e.txt", names(openFiles()))
    }

    @Test
    fun statisticsOfTheFolder() {
        // The summary counts 4 files: Main.kt, app.py, b.txt and data.bin, while build and dot
        // entries are left out. Lines come to 5: Main.kt has 3 lines once its blank line is
        // skipped, app.py 1, b.txt 1, and data.bin 0. data.bin's 2048 bytes make most of the 2 KB.
        file("Alpha/Main.kt", "fun main() {\n\n    println(1)\n}\n")
        file("Alpha/build/Gen.kt", "a\nb\n")
        file("Alpha/.hidden", "a\n")
        file("Alpha/.git/HEAD", "ref\n")
        file("Alpha/app.py", "print(1)\n")
        file("b.txt", "one\n")
        File(root, "data.bin").writeBytes(ByteArray(2048))
        val v = openFiles()

        click(v, R.id.btnStats)
        val summary = dialog().findViewById<TextView>(R.id.statsSummary).text.toString()
        assertTrue(summary, summary.contains("📄 文件总数: 4\n📝 代码行数: 5\n💾 项目大小: 2 KB"))
        assertTrue(summary, summary.contains("  kt: 1 个文件, 3 行") && summary.contains("  bin: 1 个文件, 0 行"))
        assertTrue(summary, summary.contains("  py: 1 个文件, 1 行") && !summary.contains("其他"))

        // A folder that does not exist gets a message dialog instead of statistics.
        StatsDialog(v.context, ProjectStatsHelper()).show(File(root, "missing"))
        assertEquals("项目目录不存在或无法读取", shadowOf(dialog()).message.toString())
    }

    @Test
    fun exportZipAndShare() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // External storage is set to the Downloads folder's parent, so the export lands in the
        // folder the test lists.
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        resetFileProviderRoots()
        file("Alpha/a.txt", "hello")
        file("Alpha/.project_info")
        file("Alpha/.git/HEAD")
        file("b.txt")
        val v = openFiles()

        click(v, R.id.btnExport)
        // The export runs in the background. The test waits until the toast no longer shows the
        // in-progress text.
        waitFor { ShadowToast.getTextOfLatestToast() != "正在导出项目..." }
        val zip = downloads.listFiles()!!.single()
        assertEquals("✅ 导出成功: ${zip.name}", ShadowToast.getTextOfLatestToast())
        val entries = ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toSet() }
        // The archive has a folder entry "Alpha/" and leaves out .project_info and .git.
        assertEquals(setOf("Alpha/", "Alpha/a.txt", "b.txt"), entries)

        // The positive button of the success dialog shares the file through a chooser started on
        // the application.
        press(AlertDialog.BUTTON_POSITIVE)
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/zip", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Querying the shared content URI must give the archive's file name and exact byte length.
        app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            c.moveToFirst()
            assertEquals(zip.name, c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(zip.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun historyShowsCreateDeleteAndMove() {
        // Creating a project through CreateProjectActivity writes the create entry that the
        // history shows.
        val create = Robolectric.buildActivity(CreateProjectActivity::class.java).setup().get()
        create.findViewById<EditText>(R.id.etProjectName).setText("Demo")
        create.findViewById<EditText>(R.id.etPackageName).setText("com.example.demo")
        create.findViewById<EditText>(R.id.etLanguage).setText("Kotlin")
        create.findViewById<View>(R.id.btnCreate).performClick()
        file("old.txt")
        File(root, "Beta").mkdirs()
        val v = openFiles()

        row(v, "old.txt").performLongClick(); idle()
        click(v, R.id.btnDelete)
        press(AlertDialog.BUTTON_POSITIVE)
        row(v, "Demo").performLongClick(); idle()
        click(v, R.id.btnMove)
        shadowOf(dialog()).clickOnItem(shadowOf(dialog()).items.map { it.toString() }.indexOf("Beta")); idle()

        click(v, R.id.btnHistory)
        // The title counts three entries: create, delete and move.
        assertEquals("📜 项目历史 (3 条)", shadowOf(dialog()).title.toString())
        val stats = dialog().findViewById<TextView>(R.id.historyStatsText).text.toString()
        // The statistics text ends with a space after its last count.
        assertEquals("📊 统计: 移动文件: 1 次 删除文件: 1 次 新建文件: 1 次 ", stats)
        val listView = dialog().findViewById<ListView>(R.id.historyListView)
        // Rows are built straight from the adapter. text1 is cut at " |" so only the action label
        // and path are compared.
        val rows = (0 until 3).map { i ->
            val item = listView.adapter.getView(i, null, listView)
            item.findViewById<TextView>(android.R.id.text1).text.toString().substringBefore(" |") + " " +
                item.findViewById<TextView>(android.R.id.text2).text
        }
        // Entries are listed newest first: the move, then the delete, then the create.
        assertEquals(listOf(
            "📦 移动文件 ${root.absolutePath}/Demo (→ Beta)",
            "🗑️ 删除文件 ${root.absolutePath}/old.txt",
            "➕ 新建文件 ${root.absolutePath}/Demo"
        ), rows)

        // The neutral button asks to clear and the positive button confirms. After that the
        // history dialog shows the empty message.
        press(AlertDialog.BUTTON_NEUTRAL)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("暂无历史记录", shadowOf(dialog()).message.toString())
    }

    @Test
    fun historyKeepsNewest500AndSkipsBadLines() {
        // The file starts with three bad lines: one without ||| fields, one whose first field is
        // not a number, and one with an unknown action. Loading skips all of them.
        File(app.filesDir, ".project_history.txt").writeText("garbage\nabc|||EDIT|||x\n1|||UNKNOWN|||y\n")
        val manager = ProjectHistoryManager(app)
        // Adding 501 entries, f0 to f500, goes over the limit of 500, so the oldest, f0, is
        // dropped. Loading returns the newest first.
        repeat(501) { manager.addHistory(ProjectHistoryManager.ActionType.EDIT, "f$it") }
        val entries = manager.loadHistory()
        assertEquals(500, entries.size)
        assertEquals("f500", entries.first().filePath)
        assertEquals("f1", entries.last().filePath)
    }
}
