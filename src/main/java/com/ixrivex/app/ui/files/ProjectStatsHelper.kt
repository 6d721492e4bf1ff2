/*
 * Walks a project directory tree, counting files, bytes and non-blank lines of text files, and
 * groups files by lowercase extension. The totals go into a StatsResult, whose getSummary renders
 * them as text. All the work runs synchronously inside stats, and no state is kept between calls.
 */
package com.ixrivex.app.ui.files

import java.io.File

/**
 * 项目统计助手
 */
class ProjectStatsHelper {

    data class FileTypeStats(val count: Int, val lines: Int, val size: Long)

    data class StatsResult(
        val fileCount: Int,
        val codeLines: Int,
        val totalSize: Long,
        val fileTypeStats: Map<String, FileTypeStats>,
        val sizeFormatted: String
    ) {
        /**
         * Type rows follow the map's insertion order, which is the order in which extensions were
         * first met during the walk.
         */
        fun getSummary(): String {
            val sb = StringBuilder()
            sb.appendLine("📊 项目统计")
            sb.appendLine("━━━━━━━━━━━━━━━━━━━━")
            sb.appendLine("📄 文件总数: $fileCount")
            sb.appendLine("📝 代码行数: $codeLines")
            sb.appendLine("💾 项目大小: $sizeFormatted")
            sb.appendLine("━━━━━━━━━━━━━━━━━━━━")
            sb.appendLine("📁 文件类型统计:")
            for ((ext, stats) in fileTypeStats) {
                sb.appendLine("  $ext: ${stats.count} 个文件, ${stats.lines} 行")
            }
            return sb.toString()
        }
    }

    private val codeExtensions = setOf(
        "kt", "java", "xml", "gradle", "properties", "txt",
        "json", "yaml", "yml", "md", "gitignore", "sh", "bat",
        "py", "js", "html", "css", "cpp", "c", "go", "rs"
    )

    fun stats(projectDir: File): StatsResult? {
        // Null means the path is missing or is a plain file; an empty directory instead yields
        // zero counts.
        if (!projectDir.exists() || !projectDir.isDirectory) return null

        var fileCount = 0
        var codeLines = 0
        var totalSize = 0L
        val fileTypeMap = mutableMapOf<String, MutableList<File>>()

        // 递归遍历，不进入 build 和以点开头的目录
        projectDir.walkTopDown()
            .onEnter { it == projectDir || (it.name != "build" && !it.name.startsWith(".")) }
            .forEach { file ->
            if (file.name.startsWith(".") ||
                (file.isDirectory && file.name == "build") ||
                (file.isDirectory && file.name == ".gradle")) return@forEach

            // Dot-named entries are skipped here, and onEnter keeps the walk out of dot-named
            // directories.
            if (file.isFile) {
                fileCount++
                totalSize += file.length()

                val ext = file.extension.lowercase()
                if (ext.isNotEmpty()) {
                    fileTypeMap.getOrPut(ext) { mutableListOf() }.add(file)
                } else {
                    // Files with no extension go in the 其他 group, and they are read for lines
                    // because isTextFile accepts an empty extension.
                    fileTypeMap.getOrPut("其他") { mutableListOf() }.add(file)
                }

                // 只统计文本文件的非空行数
                if (isTextFile(file)) {
                    try {
                        // Counts only lines with some non-whitespace; a file that fails to read
                        // adds nothing.
                        codeLines += file.readLines().count { it.trim().isNotEmpty() }
                    } catch (e: Exception) {
                        // 忽略读取错误
                    }
                }
            }
        }

        // Each text file is read a second time here, so a type's line count matches its share of
        // codeLines only if the file is unchanged between reads.
        val fileTypeStats = fileTypeMap.mapValues { (_, files) ->
            val typeCount = files.size
            val typeLines = files.sumOf { file ->
                if (isTextFile(file)) {
                    try { file.readLines().count { it.trim().isNotEmpty() } } catch (e: Exception) { 0 }
                } else 0
            }
            val typeSize = files.sumOf { it.length() }
            FileTypeStats(typeCount, typeLines, typeSize)
        }

        return StatsResult(
            fileCount = fileCount,
            codeLines = codeLines,
            totalSize = totalSize,
            fileTypeStats = fileTypeStats,
            sizeFormatted = formatSize(totalSize)
        )
    }

    private fun isTextFile(file: File): Boolean {
        val ext = file.extension.lowercase()
        return ext in codeExtensions || ext.isEmpty()
    }

    /**
     * Integer division truncates, so 1536 bytes gives "1 KB" and 1048575 bytes gives "1023 KB".
     */
    private fun formatSize(size: Long): String {
        return when {
            size < 1024 -> "$size B"
            size < 1024 * 1024 -> "${size / 1024} KB"
            size < 1024 * 1024 * 1024 -> "${size / (1024 * 1024)} MB"
            else -> "${size / (1024 * 1024 * 1024)} GB"
        }
    }
}
