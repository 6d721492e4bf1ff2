/*
 * Shows each found file in the results dialog with its name, its path and up to three distinct
 * matching lines. With a content query, getView reads the whole file, builds a regex and counts
 * every match. The regex is literal unless useRegex is set, and ignores case unless caseSensitive
 * is set. Tapping a row dismisses the dialog, opens the file and highlights the query.
 */
package com.ixrivex.app.ui.editor

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.ixrivex.app.R

import java.io.File

/** BaseAdapter for search results in dialog */
class SearchResultsAdapter internal constructor(
    private val files: List<File>,
    private val activity: EditorActivity,
    private val contentQuery: String?,
    private val useRegex: Boolean,
    private val caseSensitive: Boolean,
    private val dialog: AlertDialog
) : BaseAdapter() {

    override fun getCount(): Int = files.size
    override fun getItem(position: Int): Any = files[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when one is given. Otherwise it inflates without attaching,
        // because the list attaches the row itself.
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.dialog_search_result_item, parent, false)

        val file = files[position]

        val tvFileName = view.findViewById<TextView>(R.id.tvFileName)
        val tvFilePath = view.findViewById<TextView>(R.id.tvFilePath)
        val tvSnippet = view.findViewById<TextView>(R.id.tvSnippet)

        tvFileName.text = file.name
        tvFilePath.text = file.absolutePath

        // 显示匹配的代码片段（最多3处）
        if (contentQuery != null && contentQuery.isNotEmpty()) {
            try {
                val content = file.readText()
                // Escaping makes "a.b" match only that literal text. An invalid pattern throws and
                // is caught below.
                val regex = if (useRegex) {
                    if (caseSensitive) Regex(contentQuery)
                    else Regex(contentQuery, RegexOption.IGNORE_CASE)
                } else {
                    if (caseSensitive) Regex(Regex.escape(contentQuery))
                    else Regex(Regex.escape(contentQuery), RegexOption.IGNORE_CASE)
                }
                val matches = ArrayList<String>()
                var matchResult = regex.find(content)
                var matchCount = 0
                // Each match expands to its whole line. For "x\nfoo bar\ny", a match on "bar" at
                // 6..8 gives start 2 and end 9, so the line is "foo bar". The loop stops after
                // three distinct lines, not three matches.
                while (matchResult != null && matches.size < 3) {
                    matchCount++
                    val startLine = content.lastIndexOf('\n', matchResult.range.first)
                    val endLine = content.indexOf('\n', matchResult.range.last)
                    val lineStart = if (startLine == -1) 0 else startLine + 1
                    val lineEnd = if (endLine == -1) content.length else endLine
                    val line = content.substring(lineStart, lineEnd).trim()
                    // Blank lines and repeated lines are skipped, but their matches still count
                    // toward matchCount.
                    if (line.isNotEmpty() && !matches.contains(line)) {
                        matches.add(line)
                    }
                    matchResult = matchResult.next()
                }
                // Count the matches left after the shown snippets
                while (matchResult != null) {
                    matchCount++
                    matchResult = matchResult.next()
                }
                if (matches.isNotEmpty()) {
                    val snippetText = buildString {
                        append(matches.joinToString("\n"))
                        // The footer shows the total matches minus three, so 5 matches gives "2".
                        if (matchCount > 3) {
                            append("\n... 还有 ${matchCount - 3} 个匹配")
                        }
                    }
                    tvSnippet.text = snippetText
                    tvSnippet.visibility = View.VISIBLE
                } else {
                    tvSnippet.visibility = View.GONE
                }
            } catch (_: Exception) {
                tvSnippet.visibility = View.GONE
            }
        } else {
            tvSnippet.visibility = View.GONE
        }

        // Highlighting reuses the dialog's query together with its regex and case flags.
        view.setOnClickListener {
            dialog.dismiss()
            activity.openFile(file)
            // 如果有搜索关键词,打开后自动搜索
            if (contentQuery != null && contentQuery.isNotEmpty()) {
                activity.highlightInEditor(contentQuery, caseSensitive, useRegex)
            }
        }

        return view
    }
}
