/*
 * Colours source text in an Editable by attaching foreground and style spans, after first removing
 * every span already on it. highlight runs one left-to-right scan that marks comments, quoted
 * literals and numbers and jumps past each one. It then runs regex passes over the whole text for
 * keywords, function names and type names. The keyword pass depends on the scan running first,
 * because it reads back the comment-coloured spans so that keywords inside comments are left
 * alone. The language string picks the keyword set and which declaration passes run; an unknown
 * language still gets comments, literals and numbers.
 */
package com.ixrivex.app.ui.editor

import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/**
 * Holds no state, and all the work is in the companion, so callers use SyntaxHighlighter.highlight
 * without making an instance.
 */
class SyntaxHighlighter {

    companion object {
        private val COLOR_KEYWORD = Color.parseColor("#CC7832")
        private val COLOR_STRING = Color.parseColor("#6A8759")
        private val COLOR_COMMENT = Color.parseColor("#808080")
        private val COLOR_NUMBER = Color.parseColor("#6897BB")
        private val COLOR_FUNCTION = Color.parseColor("#FFC66D")
        private val COLOR_OPERATOR = Color.parseColor("#D4D4D4")
        private val COLOR_TYPE = Color.parseColor("#B5A4C6")
        private val COLOR_PREPROCESSOR = Color.parseColor("#C586C0")
        private val COLOR_DEFAULT = Color.parseColor("#D4D4D4")

        /**
         * Each set is joined into one regex alternation in highlight, so entries must be plain
         * words. Matching is case-sensitive, which is why the Python set spells True, False and
         * None with capitals.
         */
        private val KEYWORDS_KOTLIN = setOf(
            "fun", "val", "var", "class", "object", "interface", "enum", "data",
            "sealed", "open", "abstract", "override", "final", "lateinit", "init",
            "companion", "if", "else", "when", "for", "while", "do", "return",
            "break", "continue", "try", "catch", "finally", "throw", "throws",
            "is", "as", "in", "not", "private", "protected", "internal", "public",
            "import", "package", "null", "true", "false", "this", "super",
            "typealias", "suspend", "inline", "noinline", "crossinline", "reified",
            "tailrec", "operator", "infix", "out", "in"
        )

        private val KEYWORDS_JAVA = setOf(
            "public", "private", "protected", "static", "final", "abstract",
            "class", "interface", "enum", "extends", "implements", "new", "this",
            "super", "if", "else", "switch", "case", "default", "for", "while",
            "do", "break", "continue", "return", "try", "catch", "finally",
            "throw", "throws", "import", "package", "void", "boolean", "byte",
            "char", "double", "float", "int", "long", "short", "true", "false",
            "null", "synchronized", "volatile", "transient", "native", "strictfp"
        )

        private val KEYWORDS_PYTHON = setOf(
            "def", "class", "return", "if", "elif", "else", "for", "while",
            "break", "continue", "pass", "try", "except", "finally", "raise",
            "with", "as", "import", "from", "lambda", "yield", "global",
            "nonlocal", "True", "False", "None", "and", "or", "not", "in",
            "is", "del", "assert"
        )

        private val KEYWORDS_JS = setOf(
            "function", "var", "let", "const", "class", "extends", "super",
            "if", "else", "switch", "case", "default", "for", "while", "do",
            "break", "continue", "return", "try", "catch", "finally", "throw",
            "new", "this", "typeof", "instanceof", "void", "delete", "import",
            "export", "default", "async", "await", "yield", "null", "undefined",
            "true", "false", "of", "from", "get", "set"
        )

        /**
         * Clears all spans and then rebuilds them, so it must be given the whole Editable each
         * time. An empty text returns right after the clear and is left with no spans.
         */
        fun highlight(text: Editable, language: String) {
            clearSpans(text)
            val content = text.toString()
            if (content.isEmpty()) return

            val lang = language.lowercase()
            // Matching uses the lowercased name, so "KT" and "kt" both select Kotlin. Any other
            // value gives an empty set, which turns off the keyword pass below.
            val keywords = when (lang) {
                "kt", "kts", "kotlin" -> KEYWORDS_KOTLIN
                "java" -> KEYWORDS_JAVA
                "py", "python" -> KEYWORDS_PYTHON
                "js", "javascript" -> KEYWORDS_JS
                else -> emptySet()
            }

            // i only moves forward, and each branch jumps it past the token it coloured. A quote
            // inside a comment, or a // inside a string, is therefore never read as the start of a
            // new token.
            var i = 0
            // Python comments start with #; its // is floor division.
            val python = lang == "py" || lang == "python"
            while (i < content.length) {
                // Single-line comment
                if (if (python) content[i] == '#' else i + 1 < content.length && content[i] == '/' && content[i + 1] == '/') {
                    val start = i
                    // The span stops before the newline, and setting i to that index lets the
                    // final i++ step over it. With no newline, the comment runs to the end of the
                    // text.
                    var end = content.indexOf('\n', i + 1)
                    if (end == -1) end = content.length
                    text.setSpan(ForegroundColorSpan(COLOR_COMMENT), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    text.setSpan(StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    i = end
                    continue
                }

                // Multi-line comment
                if (i + 1 < content.length && content[i] == '/' && content[i + 1] == '*') {
                    val start = i
                    val end = content.indexOf("*/", i + 2)
                    val endIdx = if (end == -1) content.length else end + 2
                    text.setSpan(ForegroundColorSpan(COLOR_COMMENT), start, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    text.setSpan(StyleSpan(Typeface.ITALIC), start, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    i = endIdx
                    continue
                }

                // String literal (double quotes)
                if (content[i] == '"') {
                    val start = i
                    var end = content.indexOf('"', i + 1)
                    // Handle escaped quotes: a quote after an odd run of backslashes is escaped
                    while (end != -1 && content.subSequence(i + 1, end).takeLastWhile { it == '\\' }.length % 2 == 1) {
                        end = content.indexOf('"', end + 1)
                    }
                    // An unclosed quote colours the rest of the text.
                    val endIdx = if (end == -1) content.length else end + 1
                    text.setSpan(ForegroundColorSpan(COLOR_STRING), start, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    i = endIdx
                    continue
                }

                // Single quote char literal
                if (content[i] == '\'') {
                    val start = i
                    var end = content.indexOf('\'', i + 1)
                    while (end != -1 && content.subSequence(i + 1, end).takeLastWhile { it == '\\' }.length % 2 == 1) {
                        end = content.indexOf('\'', end + 1)
                    }
                    val endIdx = if (end == -1) content.length else end + 1
                    text.setSpan(ForegroundColorSpan(COLOR_STRING), start, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    i = endIdx
                    continue
                }

                // Numbers, but not the digits inside an identifier such as x1
                if ((content[i].isDigit() || (content[i] == '.' && i + 1 < content.length && content[i + 1].isDigit())) &&
                    (i == 0 || !content[i - 1].isLetterOrDigit() && content[i - 1] != '_')) {
                    val start = i
                    var end = i + 1
                    while (end < content.length && (content[end].isDigit() || content[end] == '.')) {
                        end++
                    }
                    text.setSpan(ForegroundColorSpan(COLOR_NUMBER), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    i = end
                    continue
                }

                // Any other character, including the letters of identifiers, is left uncoloured
                // here; words are handled by the regex passes.
                i++
            }

            // Keywords; an empty set would yield zero-length matches
            if (keywords.isNotEmpty()) {
                // For Kotlin this builds \b(fun|val|...)\b, so "fun" matches as a whole word but
                // not inside "funny".
                val keywordPattern = Regex("\\b(${keywords.joinToString("|")})\\b")
                keywordPattern.findAll(content).forEach { match ->
                    val start = match.range.first
                    // range.last is inclusive, so +1 gives the exclusive end that setSpan expects.
                    val end = match.range.last + 1
                    // Skip if inside a comment or a string
                    val spans = text.getSpans(start, end, ForegroundColorSpan::class.java)
                    // Comments and strings are recognised only by their colour value, so this test
                    // holds only while COLOR_COMMENT and COLOR_STRING differ from COLOR_NUMBER.
                    val isInsideCommentOrString = spans.any { it.foregroundColor == COLOR_COMMENT || it.foregroundColor == COLOR_STRING }
                    if (!isInsideCommentOrString) {
                        text.setSpan(ForegroundColorSpan(COLOR_KEYWORD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        text.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }

            // Function declarations
            if (lang in listOf("kt", "kts", "kotlin", "java", "js", "javascript")) {
                // Group 1 is the keyword and group 2 the name, whose range gives the name offsets
                // whatever whitespace separates them, so "fun foo" at 0 gives a name from 4 to 7.
                // Unlike the keyword pass, this one does not consult comment spans.
                val funcPattern = Regex("\\b(fun|function)\\s+(\\w+)")
                funcPattern.findAll(content).forEach { match ->
                    val groups = match.groupValues
                    if (groups.size >= 3) {
                        val funcNameStart = match.groups[2]!!.range.first
                        val funcNameEnd = funcNameStart + groups[2].length
                        text.setSpan(ForegroundColorSpan(COLOR_FUNCTION), funcNameStart, funcNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        text.setSpan(StyleSpan(Typeface.BOLD), funcNameStart, funcNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }

            // Class/interface/enum declarations
            if (lang in listOf("kt", "kts", "kotlin", "java")) {
                // Takes the name offsets from group 2 as the function pass does, so "class Foo" at 0
                // gives 6 to 9. Only a colour span is added, with no bold.
                val classPattern = Regex("\\b(class|interface|enum|object)\\s+(\\w+)")
                classPattern.findAll(content).forEach { match ->
                    val groups = match.groupValues
                    if (groups.size >= 3) {
                        val nameStart = match.groups[2]!!.range.first
                        val nameEnd = nameStart + groups[2].length
                        text.setSpan(ForegroundColorSpan(COLOR_TYPE), nameStart, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }

        private fun clearSpans(text: Editable) {
            // Asking for Any::class.java returns every span on the text, not only those added
            // here, and each one is removed.
            val spans = text.getSpans(0, text.length, Any::class.java)
            for (span in spans) {
                text.removeSpan(span)
            }
        }
    }
}
