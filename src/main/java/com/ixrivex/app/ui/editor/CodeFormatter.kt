/*
 * Re-indents source text line by line, with rules chosen by language name. format lowercases the
 * name and dispatches to a rule set. Kotlin, Java and JavaScript go through formatGeneral, whose
 * joined output is indented again by fixIndentLevels. Python, HTML and CSS each keep their own
 * running indent counter. JSON is reparsed and pretty-printed with org.json. Any other language
 * name returns the input unchanged; for example, the mode names "kotlin", "python", "javascript",
 * "css", "html", "java" and "json" from AceLanguageMapper all match a branch here.
 */
package com.ixrivex.app.ui.editor

import org.json.JSONArray
import org.json.JSONObject

/**
 * 代码格式化器
 * 按语言调整代码缩进
 */
class CodeFormatter {
    companion object {
        /**
         * 格式化代码
         * @param code 原始代码
         * @param language 编程语言
         * @return 格式化后的代码
         */
        fun format(code: String, language: String): String {
            // Matching is case-insensitive, so "Kotlin" and "KT" both select the Kotlin rules.
            return when (language.lowercase()) {
                "kotlin", "kt", "kts" -> formatKotlin(code)
                "python", "py" -> formatPython(code)
                "js", "javascript" -> formatJavaScript(code)
                "css" -> formatCss(code)
                "html" -> formatHtml(code)
                "java" -> formatJava(code)
                "json" -> formatJson(code)
                else -> code
            }
        }
        
        /**
         * 格式化Kotlin代码
         */
        private fun formatKotlin(code: String): String {
            return formatGeneral(code, isKotlin = true)
        }
        
        /**
         * 格式化Java代码
         */
        private fun formatJava(code: String): String {
            return formatGeneral(code, isKotlin = false)
        }
        
        /**
         * 通用代码格式化
         */
        private fun formatGeneral(code: String, isKotlin: Boolean): String {
            // Lines are split on "\n" only. A trailing "\r" is whitespace, so trim removes it, and
            // CRLF input comes back with LF line endings.
            val lines = code.split("\n")
            val result = mutableListOf<String>()
            var indentLevel = 0
            val indentSize = 4
            
            for (line in lines) {
                val trimmed = line.trim()
                // Blank lines are kept as empty strings and do not change the indent level.
                if (trimmed.isEmpty()) {
                    result.add("")
                    continue
                }
                
                // 减少缩进：遇到闭合括号或else/finally/catch等
                if (trimmed.startsWith("}") || 
                    trimmed.startsWith(")") || 
                    trimmed.startsWith("]") ||
                    trimmed.startsWith("else") ||
                    trimmed.startsWith("finally") ||
                    trimmed.startsWith("catch") ||
                    trimmed.startsWith("while") && trimmed.endsWith("{")) {
                    // The level is lowered before the line is emitted, so a closing brace lines up
                    // with the line that opened the block. It is clamped at zero when there are
                    // more closers than openers. Because && binds tighter than ||, the while test
                    // applies only to lines that both start with "while" and end with "{".
                    indentLevel = maxOf(indentLevel - 1, 0)
                }
                
                // 添加当前行（带缩进）
                val indent = " ".repeat(indentLevel * indentSize)
                // "} else {" at level 2 is first lowered to 1 and emitted there; the raise below
                // then lifts the following line back to 2.
                result.add(indent + trimmed)
                
                // 增加缩进：遇到开启括号
                if (trimmed.endsWith("{") || 
                    trimmed.endsWith("(") && !trimmed.contains(")") ||
                    trimmed.endsWith("[") && !trimmed.contains("]") ||
                    trimmed.endsWith("->") ||
                    trimmed.endsWith("=") && trimmed.contains("when")) {
                    // Kotlin "val x = when" ends in "=" and contains "when", so its branches are
                    // indented one level.
                    indentLevel++
                }
            }
            
            // 二次处理，修复缩进问题
            return fixIndentLevels(result.joinToString("\n"), indentSize)
        }
        
        /**
         * 格式化Python代码
         */
        private fun formatPython(code: String): String {
            val lines = code.split("\n")
            val result = mutableListOf<String>()
            // One entry per open block: the original indent of its body, -1 until its first line.
            val blocks = mutableListOf<Int>()
            val indentSize = 4
            
            for (line in lines) {
                val trimmed = line.trim()
                if (trimmed.isEmpty()) {
                    result.add("")
                    continue
                }
                
                // A code line indented less than a block's body ends that block, as it does in the
                // source; unindented input keeps every block open. Comments may sit at any indent.
                val depth = blocks.size
                val original = line.length - line.trimStart().length
                if (!trimmed.startsWith("#")) {
                    if (blocks.lastOrNull() == -1) blocks[depth - 1] = original
                    while (blocks.isNotEmpty() && original < blocks.last()) blocks.removeAt(blocks.size - 1)
                }
                
                // Python缩进规则
                // 减少缩进：遇到elif/else/except/finally
                if (blocks.size == depth && (trimmed.startsWith("elif") || 
                    trimmed.startsWith("else:") ||
                    trimmed.startsWith("except") ||
                    trimmed.startsWith("finally:"))) {
                    // The level is lowered before emitting, so "else:" aligns with its matching
                    // "if x:" one level out, unless its indent has already closed that block.
                    blocks.removeLastOrNull()
                }
                
                val indent = " ".repeat(blocks.size * indentSize)
                result.add(indent + trimmed)
                
                // 增加缩进：遇到冒号（函数、类、循环等）
                if (trimmed.endsWith(":") && !trimmed.startsWith("#")) {
                    // A line such as "def f():" or "if x:" puts the following lines one level (4
                    // spaces) deeper; a comment such as "# steps:" opens no block.
                    blocks.add(-1)
                }
            }
            
            return result.joinToString("\n")
        }
        
        /**
         * 格式化JavaScript代码
         */
        private fun formatJavaScript(code: String): String {
            return formatGeneral(code, isKotlin = false)
        }
        
        /**
         * 格式化HTML代码
         */
        private fun formatHtml(code: String): String {
            val lines = code.split("\n")
            val result = mutableListOf<String>()
            var indentLevel = 0
            val indentSize = 2
            // These void elements never open a nesting level, with or without "/>".
            val selfClosing = setOf("br", "hr", "img", "input", "meta", "link", "base", "area", "col", "embed")
            
            for (line in lines) {
                val trimmed = line.trim()
                if (trimmed.isEmpty()) {
                    result.add("")
                    continue
                }
                
                // HTML标签处理
                val isClosingTag = trimmed.startsWith("</")
                // A tag counts as self-closing if it starts with one of the names above, so "<col"
                // matches <col> but not <colgroup>.
                val isSelfClosing = selfClosing
                    .any { trimmed.startsWith("<$it") && trimmed.getOrNull(it.length + 1)?.isLetterOrDigit() != true }
                
                if (isClosingTag) {
                    indentLevel = maxOf(indentLevel - 1, 0)
                }
                
                val indent = " ".repeat(indentLevel * indentSize)
                result.add(indent + trimmed)
                
                // 开启标签但不是自闭合标签
                if (trimmed.startsWith("<") && 
                    !isClosingTag && 
                    !isSelfClosing && 
                    !trimmed.startsWith("<!") &&
                    !trimmed.contains("</") &&
                    trimmed.contains(">") &&
                    !trimmed.endsWith("/>")) {
                    // An opening tag line raises the level by 2 spaces for the following lines,
                    // unless it is a closing tag, a doctype or comment, closes its element on the
                    // same line, or ends with "/>".
                    indentLevel++
                }
            }
            
            return result.joinToString("\n")
        }
        
        /**
         * 格式化CSS代码
         */
        private fun formatCss(code: String): String {
            // Braces are first split onto their own lines. "a{color:red}" becomes "a{",
            // "color:red", "}" and formats as "a{", "  color:red", "}".
            var content = code
                .replace("{", "{\n")
                .replace("}", "\n}\n")
            
            val lines = content.split("\n")
            val result = mutableListOf<String>()
            var indentLevel = 0
            val indentSize = 2
            
            for (line in lines) {
                val trimmed = line.trim()
                // Unlike the other formatters, blank lines are dropped here. This includes the
                // empty pieces created by the brace splitting and any blank lines in the input.
                if (trimmed.isEmpty()) continue
                
                if (trimmed.startsWith("}")) {
                    indentLevel = maxOf(indentLevel - 1, 0)
                }
                
                val indent = " ".repeat(indentLevel * indentSize)
                result.add(indent + trimmed)
                
                if (trimmed.endsWith("{")) {
                    indentLevel++
                }
            }
            
            return result.joinToString("\n")
        }
        
        /**
         * 格式化JSON代码
         */
        private fun formatJson(code: String): String {
            // The input is tried as a JSON object first, then as an array, and pretty-printed with
            // 4-space indentation. Text that parses as neither is returned unchanged.
            return try {
                val json = JSONObject(code)
                json.toString(4)
            } catch (e: Exception) {
                try {
                    val jsonArray = JSONArray(code)
                    jsonArray.toString(4)
                } catch (e2: Exception) {
                    code
                }
            }
        }
        
        /**
         * 修复缩进级别
         */
        private fun fixIndentLevels(code: String, indentSize: Int): String {
            // Only the leading characters of each trimmed line decide dedents, and only the
            // trailing characters decide indents. For example, "fun f() {" puts its body at level
            // 1, and the next "}" returns to 0.
            val lines = code.split("\n")
            val result = mutableListOf<String>()
            var currentIndent = 0
            
            for (line in lines) {
                val trimmed = line.trim()
                if (trimmed.isEmpty()) {
                    result.add("")
                    continue
                }
                
                // 减少缩进（case/default 标签与 switch 对齐，其下的语句缩进一级）
                if (trimmed.startsWith("}") || 
                    trimmed.startsWith(")") || 
                    trimmed.startsWith("]") ||
                    (trimmed.startsWith("case ") || trimmed.startsWith("default")) && trimmed.endsWith(":")) {
                    currentIndent = maxOf(currentIndent - 1, 0)
                }
                
                result.add(" ".repeat(currentIndent * indentSize) + trimmed)
                
                // 增加缩进
                if (trimmed.endsWith("{") || 
                    trimmed.endsWith("(") || 
                    trimmed.endsWith("[") ||
                    trimmed.endsWith("->") ||
                    trimmed.endsWith(":") && !trimmed.startsWith("//")) {
                    currentIndent++
                }
            }
            
            return result.joinToString("\n")
        }
    }
}
