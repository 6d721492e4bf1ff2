/*
 * Shows the project's file-operation history in a dialog backed by ProjectHistoryManager. Each
 * call to show reloads the entries. With no entries it shows a plain message dialog; otherwise it
 * inflates a list layout whose ListView is filled by the private HistoryAdapter. The neutral
 * button opens a confirmation dialog that clears the history and calls show again, so the
 * reloaded, now empty history appears as the message dialog.
 */
package com.ixrivex.app.ui.files

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.ixrivex.app.R

/**
 * 项目历史对话框 - 显示文件操作历史记录
 */
class HistoryDialog(
    private val context: Context,
    private val historyManager: ProjectHistoryManager
) {
    /**
     * 显示历史对话框
     */
    fun show() {
        val entries = historyManager.loadHistory()

        // Returning here keeps the list layout and the clear button from appearing when there is
        // nothing to show or clear.
        if (entries.isEmpty()) {
            AlertDialog.Builder(context)
                .setTitle("📜 项目历史")
                .setMessage("暂无历史记录")
                .setPositiveButton("关闭", null)
                .show()
            return
        }

        // 统计信息
        val stats = historyManager.getStats(entries)
        val statsText = buildString {
            append("📊 统计: ")
            stats.forEach { (action, count) ->
                append("${action.displayName}: ${count} 次 ")
            }
        }

        // 使用自定义布局显示
        val adapter = HistoryAdapter(context, entries)
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_history, null)
        view.findViewById<TextView>(R.id.historyStatsText).text = statsText
        val listView = view.findViewById<ListView>(R.id.historyListView)
        listView.adapter = adapter

        AlertDialog.Builder(context)
            .setTitle("📜 项目历史 (${entries.size} 条)")
            .setView(view)
            .setPositiveButton("关闭", null)
            .setNeutralButton("清空历史") { _, _ ->
                AlertDialog.Builder(context)
                    .setTitle("确认清空")
                    .setMessage("确定要清空所有历史记录吗？")
                    .setPositiveButton("清空") { _, _ ->
                        historyManager.clearHistory()
                        show() // 刷新
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
            .show()
    }

    /**
     * 历史记录列表适配器
     */
    private class HistoryAdapter(
        private val context: Context,
        private val entries: List<ProjectHistoryManager.HistoryEntry>
    ) : BaseAdapter() {

        override fun getCount(): Int = entries.size
        override fun getItem(position: Int): Any = entries[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused when the ListView supplies one; otherwise the platform
            // two-line item layout is inflated, which provides the text1 and text2 views.
            val view = convertView ?: LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)

            val entry = entries[position]
            val textView1 = view.findViewById<TextView>(android.R.id.text1)
            val textView2 = view.findViewById<TextView>(android.R.id.text2)

            // Because this when is used as an expression, it must cover every ActionType, so
            // adding an action type requires adding an icon here.
            val icon = when (entry.action) {
                ProjectHistoryManager.ActionType.CREATE -> "➕"
                ProjectHistoryManager.ActionType.EDIT -> "✏️"
                ProjectHistoryManager.ActionType.DELETE -> "🗑️"
                ProjectHistoryManager.ActionType.RENAME -> "📝"
                ProjectHistoryManager.ActionType.MOVE -> "📦"
            }

            textView1.text = "$icon ${entry.action.displayName} | ${entry.formattedTime}"
            // Details are appended in parentheses only when non-empty, so path "src/A.kt" with
            // details "renamed" shows "src/A.kt (renamed)".
            textView2.text = "${entry.filePath}${if (entry.details.isNotEmpty()) " (${entry.details})" else ""}"
            textView2.setTextColor(Color.parseColor("#666666"))

            return view
        }
    }
}
