/*
 * Searches a directory tree line by line for a literal or regex query and collects one result per
 * matching line. searchInProject compiles a single Pattern. searchDirectory then recurses into
 * subdirectories whose names do not start with a dot and filters files through shouldSkipFile. It
 * hands each remaining file to searchFile, which appends to the shared results list in traversal
 * order. highlightMatch is a separate helper that marks a match inside a result's content.
 */
package com.ixrivex.app.ui.editor

import java.io.File
import java.util.regex.Pattern

/**
 * 项目搜索帮助类
 * 功能：全项目搜索、匹配高亮
 */
class ProjectSearchHelper {
    
    /**
     * One matching line. lineNumber is 1-based and content is the trimmed line. match is the text
     * of the first match only, cut from the untrimmed line.
     */
    data class SearchResult(
        val file: File,
        val lineNumber: Int,
        val content: String,
        val match: String
    )
    
    /**
     * 搜索项目中的文本
     * @param rootDir 项目根目录
     * @param query 搜索关键词
     * @param caseSensitive 是否大小写敏感
     * @param useRegex 是否使用正则表达式
     */
    fun searchInProject(
        rootDir: File,
        query: String,
        caseSensitive: Boolean = false,
        useRegex: Boolean = false
    ): List<SearchResult> {
        val results = mutableListOf<SearchResult>()
        
        /**
         * A missing root or an empty query returns an empty list without any traversal.
         */
        if (!rootDir.exists() || query.isEmpty()) return results
        
        /**
         * Without useRegex the query is quoted, so "a.b" matches only that literal text.
         * CASE_INSENSITIVE is added whenever caseSensitive is false.
         */
        val pattern = if (useRegex) {
            if (caseSensitive) Pattern.compile(query) else Pattern.compile(query, Pattern.CASE_INSENSITIVE)
        } else {
            if (caseSensitive) Pattern.compile(Pattern.quote(query))
            else Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE)
        }
        
        searchDirectory(rootDir, pattern, results)
        return results
    }
    
    /**
     * 递归搜索目录
     */
    private fun searchDirectory(dir: File, pattern: Pattern, results: MutableList<SearchResult>) {
        // listFiles returns null for unreadable or non-directory paths, which silently ends this
        // branch.
        val files = dir.listFiles() ?: return
        
        for (file in files) {
            if (file.isDirectory) {
                if (!file.name.startsWith(".")) {
                    searchDirectory(file, pattern, results)
                }
            } else if (!shouldSkipFile(file)) {
                searchFile(file, pattern, results)
            }
        }
    }
    
    /**
     * 是否跳过此文件
     */
    private fun shouldSkipFile(file: File): Boolean {
        // 跳过大文件
        if (file.length() > 5 * 1024 * 1024) return true
        // 跳过二进制文件
        val binaryExts = setOf("png", "jpg", "jpeg", "gif", "bmp", "ico", "svg", "mp3", "wav", "flac", "mp4", "avi", "mkv", "zip", "rar", "7z", "tar", "gz", "dex", "class", "jar", "aar", "pdf", "doc", "docx")
        // The extension is lowercased before comparison, so "Photo.PNG" is skipped as well.
        return file.extension.lowercase() in binaryExts
    }
    
    /**
     * 搜索单个文件
     */
    private fun searchFile(file: File, pattern: Pattern, results: MutableList<SearchResult>) {
        // Any read failure, such as a file that cannot be decoded or has vanished, drops only that
        // file, and results already added stay.
        try {
            val lines = file.readLines()
            lines.forEachIndexed { index, line ->
                val matcher = pattern.matcher(line)
                // find reports only the first match, so a line with several hits still adds just
                // one result.
                if (matcher.find()) {
                    results.add(SearchResult(
                        file = file,
                        lineNumber = index + 1,
                        content = line.trim(),
                        match = line.substring(matcher.start(), matcher.end())
                    ))
                }
            }
        } catch (e: Exception) {
            // 无法读取文件，跳过
        }
    }
    
    /**
     * 高亮匹配文本（返回高亮后的字符串）
     */
    fun highlightMatch(content: String, match: String): String {
        // Every occurrence of match in content is wrapped, so "ab ab" with "ab" gets both copies
        // marked.
        return content.replace(match, "🔍$match🔍")
    }
}
