/*
 * Maps a file extension or path to an Ace editor language-mode identifier using one fixed lookup
 * table. getModeFromPath takes the text after the last dot and passes it to getMode. getMode
 * lowercases its input, looks it up in the table and falls back to "text" when there is no match.
 * getSupportedLanguages reports the distinct mode names that the table can produce.
 */
package com.ixrivex.app.ui.editor

/**
 * Ace Editor语言模式映射工具类
 * 用于将文件扩展名映射到Ace Editor支持的语言模式
 */
object AceLanguageMapper {
    
    // 扩展名到模式的映射
    private val extensionMap = mapOf(
        // Web
        "html" to "html",
        "htm" to "html",
        "css" to "css",
        "scss" to "scss",
        "less" to "less",
        "js" to "javascript",
        "mjs" to "javascript",
        "jsx" to "jsx",
        "ts" to "typescript",
        "tsx" to "tsx",
        "vue" to "vue",
        "json" to "json",
        "xml" to "xml",
        "svg" to "svg",
        "yaml" to "yaml",
        "yml" to "yaml",
        "toml" to "toml",
        "md" to "markdown",
        "markdown" to "markdown",
        
        // JVM
        "kt" to "kotlin",
        "kts" to "kotlin",
        "java" to "java",
        
        // Python
        "py" to "python",
        "py3" to "python",
        
        // Ruby
        "rb" to "ruby",
        
        // PHP
        "php" to "php",
        
        // Go
        "go" to "golang",
        
        // Rust
        "rs" to "rust",
        
        // C/C++
        "c" to "c_cpp",
        "cpp" to "c_cpp",
        "cxx" to "c_cpp",
        "h" to "c_cpp",
        "hpp" to "c_cpp",
        
        // Shell
        "sh" to "sh",
        "bash" to "sh",
        "zsh" to "sh",
        
        // Batch
        "bat" to "batchfile",
        
        // PowerShell
        "ps1" to "powershell",
        
        // SQL
        "sql" to "sql",
        "plsql" to "sql",
        
        // Plain text tables
        "csv" to "text",
        "tsv" to "text",
        
        // INI/Config
        "properties" to "properties",
        "cfg" to "ini",
        "ini" to "ini",
        "conf" to "ini",
        
        // Groovy
        "gradle" to "groovy",
        "groovy" to "groovy",
        
        // LaTeX
        "tex" to "latex",
        "latex" to "latex",
        
        // Lua
        "lua" to "lua",
        
        // R
        "r" to "r",
        
        // Scala
        "scala" to "scala",
        
        // Swift
        "swift" to "swift",
        
        // Dart
        "dart" to "dart",
        
        // Docker
        "dockerfile" to "dockerfile",
        
        // Makefile
        "makefile" to "makefile"
    )
    
    /**
     * 根据文件扩展名获取Ace语言模式
     * @param extension 文件扩展名
     * @return Ace语言模式标识符
     */
    fun getMode(extension: String): String {
        // Every key in the table is lower-case, so the lookup ignores case: "KT" and "Kt" both
        // resolve to "kotlin".
        val ext = extension.lowercase()
        // The result is never null, because an unknown or empty extension yields "text".
        return extensionMap[ext] ?: "text"
    }
    
    /**
     * 根据文件路径获取Ace语言模式
     * @param filePath 文件路径
     * @return Ace语言模式标识符
     */
    fun getModeFromPath(filePath: String): String {
        // If the path has no dot, substringAfterLast returns the whole path. That is how a bare
        // "Makefile" or "Dockerfile" reaches its own table entry. A path such as "dir.v1/README"
        // becomes "v1/readme", which matches no key and gives "text".
        val ext = filePath.substringAfterLast('.').lowercase()
        return getMode(ext)
    }
    
    /**
     * 获取所有支持的语言模式
     * @return 语言模式列表
     */
    fun getSupportedLanguages(): List<String> {
        // Several extensions share one mode (five map to "c_cpp"), so the values are
        // de-duplicated. They are then sorted alphabetically. "text" is included because csv and
        // tsv map to it.
        return extensionMap.values.distinct().sorted()
    }
}
