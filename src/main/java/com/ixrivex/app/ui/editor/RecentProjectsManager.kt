/*
 * Keeps up to 10 recently opened projects in a text file in the app's private files directory,
 * newest first. Each line holds path, name and millisecond timestamp joined by "|||". addProject
 * and removeProject load the list, edit it and save it back. All I/O errors are swallowed, so
 * callers never see failures. loadProjects drops entries whose path no longer exists, so the next
 * save also removes them from the file.
 */
package com.ixrivex.app.ui.editor

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecentProjectsManager(private val context: Context) {

    companion object {
        private const val FILE_NAME = ".recent_projects.txt"
        private const val MAX_RECENT = 10
    }

    data class RecentEntry(
        val path: String,
        val name: String,
        val timestamp: Long
    ) {
        /**
         * Uses elapsed milliseconds with integer division, so a diff of 150,000 ms gives 2
         * minutes. From seven days on, it shows the absolute date instead.
         */
        fun getFormattedTime(): String {
            val diff = System.currentTimeMillis() - timestamp
            return when {
                diff < 60_000 -> "刚刚"
                diff < 3_600_000 -> "${diff / 60_000} 分钟前"
                diff < 86_400_000 -> "${diff / 3_600_000} 小时前"
                diff < 604_800_000 -> "${diff / 86_400_000} 天前"
                else -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))
            }
        }
    }

    /**
     * Resolved again against context.filesDir on every access.
     */
    private val recentFile: File get() = File(context.filesDir, FILE_NAME)

    fun addProject(projectPath: String, projectName: String? = null) {
        try {
            val entries = loadProjects().toMutableList()
            // When no name is given, the last path segment is used, so "/sdcard/Proj" gives
            // "Proj".
            val name = projectName ?: File(projectPath).name

            // 移除重复
            entries.removeAll { it.path == projectPath }

            // 添加到最前面
            entries.add(0, RecentEntry(projectPath, name, System.currentTimeMillis()))

            // 限制数量
            if (entries.size > MAX_RECENT) {
                // Clearing the subList view trims the backing list in place to its first
                // MAX_RECENT entries.
                entries.subList(MAX_RECENT, entries.size).clear()
            }

            saveProjects(entries)
        } catch (e: Exception) {
            // 忽略
        }
    }

    fun loadProjects(): List<RecentEntry> {
        return try {
            if (!recentFile.exists()) return emptyList()
            val content = recentFile.readText()
            content.split("\n").mapNotNull { line ->
                if (line.isBlank()) return@mapNotNull null
                val parts = line.split("|||")
                // Lines with fewer than three parts are dropped. An unparseable timestamp is
                // replaced by the current time.
                if (parts.size >= 3) {
                    RecentEntry(
                        path = parts[0],
                        name = parts[1],
                        timestamp = parts[2].toLongOrNull() ?: System.currentTimeMillis()
                    )
                } else null
            }.filter { File(it.path).exists() } // 只返回存在的项目
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveProjects(entries: List<RecentEntry>) {
        try {
            val content = entries.joinToString("\n") { "${it.path}|||${it.name}|||${it.timestamp}" }
            recentFile.writeText(content)
        } catch (e: Exception) {
            // 忽略
        }
    }

    fun clearProjects() {
        try {
            recentFile.delete()
        } catch (e: Exception) {
            // 忽略
        }
    }

    fun removeProject(projectPath: String) {
        try {
            val entries = loadProjects().toMutableList()
            entries.removeAll { it.path == projectPath }
            saveProjects(entries)
        } catch (e: Exception) {
            // 忽略
        }
    }
}
