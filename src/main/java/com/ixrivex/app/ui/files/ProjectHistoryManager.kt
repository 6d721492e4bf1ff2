/*
 * Keeps a newest-first log of file actions, capped at MAX_HISTORY_SIZE entries, in a text file in
 * the app's private files directory. addHistory reads the whole log through loadHistory, puts the
 * new entry first, trims the list and rewrites the file through saveHistory. Each line stores the
 * timestamp, action name, path and details, separated by "|||". groupByDate and getStats work on a
 * list the caller has already loaded, and all file errors are swallowed.
 */
package com.ixrivex.app.ui.files

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 文件操作历史记录
class ProjectHistoryManager(private val context: Context) {
    
    /**
     * A new File is built on each access, but the path never changes.
     */
    private val historyFile: File
        get() = File(context.filesDir, ".project_history.txt")
    
    data class HistoryEntry(
        val timestamp: Long,
        val action: ActionType,
        val filePath: String,
        val details: String = ""
    ) {
        val formattedTime: String
            get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(timestamp))
        
        val displayText: String
            get() {
                val icon = when (action) {
                    ActionType.CREATE -> "➕"
                    ActionType.EDIT -> "✏️"
                    ActionType.DELETE -> "🗑️"
                    ActionType.RENAME -> "📝"
                    ActionType.MOVE -> "📦"
                }
                // Example: EDIT with path "a.kt" and details "x" gives two lines, the icon with
                // the display name and time, then "a.kt (x)". Empty details drop the parentheses.
                return "$icon ${action.displayName} | $formattedTime\n$filePath${if (details.isNotEmpty()) " ($details)" else ""}"
            }
    }
    
    /**
     * The file stores the constant's name, not displayName, so a stored line whose name matches no
     * constant is dropped on load.
     */
    enum class ActionType(val displayName: String) {
        CREATE("新建文件"),
        EDIT("编辑文件"),
        DELETE("删除文件"),
        RENAME("重命名"),
        MOVE("移动文件")
    }
    
    /**
     * 添加历史记录
     */
    fun addHistory(action: ActionType, filePath: String, details: String = "") {
        try {
            val history = loadHistory().toMutableList()
            val entry = HistoryEntry(
                timestamp = System.currentTimeMillis(),
                action = action,
                filePath = filePath,
                details = details
            )
            
            // 添加到开头（最新的在前面）
            history.add(0, entry)
            
            // 限制保存最近 MAX_HISTORY_SIZE 条记录
            if (history.size > MAX_HISTORY_SIZE) {
                // Example: after inserting into 500 entries the list holds 501, so index 500, the
                // oldest entry, is cleared.
                history.subList(MAX_HISTORY_SIZE, history.size).clear()
            }
            
            saveHistory(history)
        } catch (e: Exception) {
            // 忽略错误
        }
    }
    
    /**
     * 加载所有历史记录
     */
    fun loadHistory(): List<HistoryEntry> {
        return try {
            if (!historyFile.exists()) return emptyList()
            
            val lines = historyFile.readText().split("\n")
            lines.filter { it.isNotBlank() }.mapNotNull { line ->
                val parts = line.split("|||")
                // A line with fewer than three parts, a non-numeric timestamp or an unknown action
                // name is skipped, and the rest of the file still loads.
                if (parts.size >= 3) {
                    HistoryEntry(
                        timestamp = parts[0].toLongOrNull() ?: return@mapNotNull null,
                        action = ActionType.values().find { it.name == parts[1] } ?: return@mapNotNull null,
                        filePath = parts[2],
                        details = if (parts.size > 3) parts[3] else ""
                    )
                } else null
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * 保存历史记录
     */
    private fun saveHistory(history: List<HistoryEntry>) {
        try {
            // The file is written with no trailing newline, and loadHistory ignores blank lines
            // either way.
            val content = history.joinToString("\n") { entry ->
                "${entry.timestamp}|||${entry.action.name}|||${entry.filePath}|||${entry.details}"
            }
            historyFile.writeText(content)
        } catch (e: Exception) {
            // 忽略保存错误
        }
    }
    
    /**
     * 清空历史记录
     */
    fun clearHistory() {
        try {
            historyFile.delete()
        } catch (e: Exception) {
            // 忽略错误
        }
    }
    
    /**
     * 获取按日期分组的历史记录
     */
    fun groupByDate(entries: List<HistoryEntry>): Map<String, List<HistoryEntry>> {
        // Keys use the device's default time zone. groupBy keeps input order, so a newest-first
        // list yields the newest day first.
        return entries.groupBy { entry ->
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            sdf.format(Date(entry.timestamp))
        }
    }
    
    /**
     * 获取操作统计
     */
    fun getStats(entries: List<HistoryEntry>): Map<ActionType, Int> {
        // Actions with no entries are absent from the map rather than mapped to zero.
        return entries.groupingBy { it.action }.eachCount()
    }
    
    companion object {
        private const val MAX_HISTORY_SIZE = 500 // 最多保存 500 条记录
    }
}
