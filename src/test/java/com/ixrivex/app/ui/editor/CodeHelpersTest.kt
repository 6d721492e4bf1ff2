/*
 * Tests of the code helpers: CodeFormatter through the editor's "格式化代码" menu item and by
 * language, and SyntaxHighlighter's colours as the editor shows them and by rule.
 */
package com.ixrivex.app.ui.editor

import android.content.Intent
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.ixrivex.app.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CodeHelpersTest {

    private val keyword = 0xFFCC7832.toInt()
    private val string = 0xFF6A8759.toInt()
    private val comment = 0xFF808080.toInt()
    private val number = 0xFF6897BB.toInt()
    private val function = 0xFFFFC66D.toInt()

    @Test
    fun formatsAndHighlightsInEditor() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(app.filesDir, "灵码项目/demo").apply { mkdirs() }
        File(dir, ".project_info").writeText("项目名称: demo\n语言: Kotlin")
        File(dir, "Main.kt").writeText("fun main() {\nif (x) {\nprintln(\"fun\")\n} else {\n// fun\n}\n}\n")
        val a = Robolectric.buildActivity(EditorActivity::class.java,
            Intent(app, EditorActivity::class.java).putExtra("project_path", dir.absolutePath)).setup().get()
        val tree = a.findViewById<RecyclerView>(R.id.fileTreeRecyclerView)
        tree.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        tree.layout(0, 0, 800, 3000)
        (0 until tree.childCount).map { tree.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvName).text == "Main.kt" }.performClick()
        val menu = a.findViewById<Toolbar>(R.id.toolbar).menu
        ((0 until menu.size()).map { menu.getItem(it) }.first { it.title == "格式化代码" } as MenuItemImpl).invoke()

        val text = a.findViewById<EditorView>(R.id.editorView).getEditText().text
        assertEquals("fun main() {\n    if (x) {\n        println(\"fun\")\n    } else {\n        // fun\n    }\n}\n", text.toString())
        assertEquals(keyword, colors(text, 0).single())
        assertEquals(function, colors(text, 4).single())
        assertTrue(string in colors(text, text.indexOf("\"fun\"")))
        assertEquals(listOf(comment), colors(text, text.indexOf("// fun") + 3))
    }

    @Test
    fun formatterRulesByLanguage() {
        assertEquals("def f(x):\n    if x:\n        return 1\n    else:\n        return 2",
            CodeFormatter.format("def f(x):\nif x:\nreturn 1\nelse:\nreturn 2", "py"))
        assertEquals("a{\n  color:red\n}", CodeFormatter.format("a{color:red}", "css"))
        assertEquals("{\n    \"a\": 1\n}", CodeFormatter.format("{\"a\":1}", "json"))
        assertEquals("{oops", CodeFormatter.format("{oops", "json"))
        assertEquals("val x = when {\n    a -> 1\n}", CodeFormatter.format("val x = when {\na -> 1\n}", "KT"))
        assertEquals("  keep\n", CodeFormatter.format("  keep\n", "txt"))
    }

    @Test
    fun highlighterRules() {
        val kt = SpannableStringBuilder("val funny = 1.5 // val\n'c'")
        SyntaxHighlighter.highlight(kt, "kt")
        assertEquals(listOf(keyword), colors(kt, 0))
        assertEquals(emptyList<Int>(), colors(kt, 4))
        assertEquals(listOf(number), colors(kt, 13))
        assertEquals(listOf(comment), colors(kt, 19))
        assertEquals(listOf(string), colors(kt, 23))
        // Unknown languages get no keywords; a second run replaces the old colours.
        SyntaxHighlighter.highlight(kt, "txt")
        assertEquals(emptyList<Int>(), colors(kt, 0))
        assertEquals(listOf(comment), colors(kt, 19))
        val py = SpannableStringBuilder("def f(): return None")
        SyntaxHighlighter.highlight(py, "py")
        assertEquals(listOf(keyword, keyword), listOf(colors(py, 0).single(), colors(py, 16).single()))
    }

    private fun colors(text: Spanned, at: Int) =
        text.getSpans(at, at + 1, ForegroundColorSpan::class.java).map { it.foregroundColor }
}
