/*
 * Shows project statistics in an AlertDialog. show runs the directory walk synchronously on the
 * calling thread, then displays either an error message or the summary text inside the inflated
 * dialog_stats layout.
 */
package com.ixrivex.app.ui.files

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.ixrivex.app.R
import java.io.File

/**
 * 统计显示对话框
 */
class StatsDialog(private val context: Context, private val statsHelper: ProjectStatsHelper) {

    fun show(projectDir: File) {
        val stats = statsHelper.stats(projectDir)
        // A null result means the path is missing or is not a directory, so a short message dialog
        // is shown instead.
        if (stats == null) {
            AlertDialog.Builder(context)
                .setTitle("📊 项目统计")
                .setMessage("项目目录不存在或无法读取")
                .setPositiveButton("关闭", null)
                .show()
            return
        }

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_stats, null)
        val summaryView = view.findViewById<TextView>(R.id.statsSummary)
        summaryView.text = stats.getSummary()

        AlertDialog.Builder(context)
            .setTitle("📊 项目统计")
            .setView(view)
            .setPositiveButton("关闭", null)
            .show()
    }
}
