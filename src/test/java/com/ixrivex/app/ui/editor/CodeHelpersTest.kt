/*
 * Rule tests of the code helpers: CodeFormatter by language and SyntaxHighlighter's colours (the
 * editor's "格式化代码" menu item is tested in EditorActivityTest).
 */
package com.ixrivex.app.ui.editor

import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodeHelpersTest {

    private val keyword = 0xFFCC7832.toInt()
    private val string = 0xFF6A8759.toInt()
    private val comment = 0xFF808080.toInt()
    private val number = 0xFF6897BB.toInt()

    @Test
    fun formatterAndHighlighterRules() {
        assertEquals("def f(x):\n    if x:\n        return 1\n    else:\n        return 2",
            CodeFormatter.format("def f(x):\nif x:\nreturn 1\nelse:\nreturn 2", "py"))
        assertEquals("a{\n  color:red\n}", CodeFormatter.format("a{color:red}", "css"))
        assertEquals("{\n    \"a\": 1\n}" to "{oops", CodeFormatter.format("{\"a\":1}", "json") to CodeFormatter.format("{oops", "json"))
        assertEquals("  keep\n", CodeFormatter.format("  keep\n", "txt"))
        // Indented Python keeps its block ends; switch labels and one-line HTML elements leave the level as it was.
        assertEquals("def a():\n    # one:\n    return 1\ndef b():\n    if x:\n        pass\n    return 2",
            CodeFormatter.format("def a():\n  # one:\n  return 1\ndef b():\n  if x:\n    pass\n  return 2", "py"))
        assertEquals("switch (x) {\ncase 1:\n    a();\ncase 2:\n    b();\n}\nc();",
            CodeFormatter.format("switch (x) {\ncase 1:\na();\ncase 2:\nb();\n}\nc();", "java"))
        assertEquals("<!DOCTYPE html>\n<body>\n  <p>hi</p>\n  <br>\n</body>",
            CodeFormatter.format("<!DOCTYPE html>\n<body>\n<p>hi</p>\n<br>\n</body>", "html"))

        val kt = SpannableStringBuilder("val funny = 1.5 // val\n'c'")
        SyntaxHighlighter.highlight(kt, "KT")
        assertEquals(listOf(keyword, null, number, comment, string), listOf(0, 4, 13, 19, 23).map { colors(kt, it).singleOrNull() })
        // Unknown languages get no keywords; a second run replaces the old colours.
        SyntaxHighlighter.highlight(kt, "txt")
        assertEquals(listOf(null, comment), listOf(0, 19).map { colors(kt, it).singleOrNull() })
    }

    private fun colors(text: Spanned, at: Int) =
        text.getSpans(at, at + 1, ForegroundColorSpan::class.java).map { it.foregroundColor }
}
