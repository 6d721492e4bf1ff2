/*
 * Drives an in-editor find-and-replace bar over an EditText. Every change to the query text or to
 * the match-case or regex checkbox reruns performSearch. That rebuilds the list of [start, end)
 * offsets, paints each match with its own yellow background span, and marks the current match with
 * the single shared orange span while selecting it. The previous and next buttons only move
 * currentMatchIndex cyclically and repaint the current match. Replace actions rewrite the whole
 * editor text and then search again, so stored offsets are always recomputed against the new text;
 * an edit made in the editor itself is caught by refreshIfEdited before the offsets are used.
 * matches and currentMatchIndex are the shared state and are reset together to empty and -1
 * whenever there is nothing to show.
 */
package com.ixrivex.app.ui.editor

import android.graphics.Color
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

/**
 * 查找替换控制器
 */
class SearchController(
    private val editor: EditText,
    private val searchBar: View,
    private val etSearch: EditText,
    private val etReplace: EditText,
    private val tvMatchCount: TextView,
    private val btnPrev: ImageView,
    private val btnNext: ImageView,
    private val btnClose: ImageView,
    private val btnReplace: TextView,
    private val btnReplaceAll: TextView,
    private val btnToggleReplace: ImageView,
    private val layoutReplace: View,
    private val cbMatchCase: CheckBox,
    private val cbRegex: CheckBox
) {

    /**
     * Tracks whether the bar is open, which toggle relies on; only show and hide change it.
     */
    private var isVisible = false
    /**
     * Offsets into the editor text as it was at search time (searchedText); they hold only until
     * the text changes, which is why both replace actions end with a fresh search.
     */
    private var matches: List<MatchResult> = emptyList()
    private var searchedText = ""
    /**
     * -1 means no current match; otherwise it lies in 0 until matches.size and is shown one-based
     * in the counter, e.g. index 0 of 3 reads "1/3".
     */
    private var currentMatchIndex = -1
    /**
     * Used only as a colour source: each match gets a new span that copies this colour.
     */
    private val highlightSpan = BackgroundColorSpan(Color.parseColor("#FFEB3B"))
    /**
     * A single reused instance, so setting it on a new range moves it and only one match is orange
     * at a time.
     */
    private val currentSpan = BackgroundColorSpan(Color.parseColor("#FF9800"))

    /**
     * Wiring happens at construction, so the controls respond as soon as the controller exists.
     */
    init {
        setupListeners()
    }

    private fun setupListeners() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Fires on every edit of the query, including the clearing setText inside show.
            override fun afterTextChanged(s: Editable?) {
                performSearch()
            }
        })

        cbMatchCase.setOnCheckedChangeListener { _, _ -> performSearch() }
        cbRegex.setOnCheckedChangeListener { _, _ -> performSearch() }

        btnPrev.setOnClickListener { navigateTo(-1) }
        btnNext.setOnClickListener { navigateTo(1) }
        btnClose.setOnClickListener { hide() }

        btnReplace.setOnClickListener { replaceCurrent() }
        btnReplaceAll.setOnClickListener { replaceAll() }

        // Expansion state is read from the replace row's visibility instead of being stored, and
        // the arrow is rotated 180 degrees while the row is expanded.
        btnToggleReplace.setOnClickListener {
            val isExpanded = layoutReplace.visibility == View.VISIBLE
            layoutReplace.visibility = if (isExpanded) View.GONE else View.VISIBLE
            btnToggleReplace.rotation = if (isExpanded) 0f else 180f
        }
    }

    fun show() {
        isVisible = true
        searchBar.visibility = View.VISIBLE
        etSearch.requestFocus()
        // Clearing the query fires the watcher's empty-query path; the explicit reset after it
        // leaves the same empty state either way.
        etSearch.setText("")
        clearHighlights()
        matches = emptyList()
        currentMatchIndex = -1
        tvMatchCount.text = "0/0"
    }

    fun hide() {
        isVisible = false
        searchBar.visibility = View.GONE
        clearHighlights()
        matches = emptyList()
        currentMatchIndex = -1
        tvMatchCount.text = "0/0"
        // Hands focus back to the editor so typing continues there once the bar closes.
        editor.requestFocus()
    }

    fun toggle() {
        if (isVisible) hide() else show()
    }

    private fun performSearch() {
        val query = etSearch.text.toString()
        // An empty query returns to the empty state without compiling any pattern.
        if (query.isEmpty()) {
            clearHighlights()
            matches = emptyList()
            currentMatchIndex = -1
            tvMatchCount.text = "0/0"
            return
        }

        // Searching a plain String snapshot makes the offsets refer to the editor content exactly
        // as it is now.
        val text = editor.text.toString()
        searchedText = text
        val matchCase = cbMatchCase.isChecked
        val useRegex = cbRegex.isChecked

        // 查找所有匹配
        matches = findMatches(text, query, matchCase, useRegex)

        // An invalid regex also ends up here, because findMatches returns an empty list for it.
        if (matches.isEmpty()) {
            clearHighlights()
            currentMatchIndex = -1
            tvMatchCount.text = "0/0"
            return
        }

        // 标记所有匹配
        highlightAllMatches(text)

        // 跳到第一个匹配
        currentMatchIndex = 0
        // Every new search restarts at the first hit, so three hits always show "1/3" first.
        highlightCurrentMatch()

        tvMatchCount.text = "${currentMatchIndex + 1}/${matches.size}"
    }

    /**
     * Plain queries are escaped so characters such as "." match literally, and IGNORE_CASE is
     * added when case is not matched. Kotlin's inclusive range end becomes an exclusive end: a hit
     * on "abc" at offset 4 has range 4..6 and is stored as MatchResult(4, 7).
     */
    private fun findMatches(text: String, query: String, matchCase: Boolean, useRegex: Boolean): List<MatchResult> {
        val results = mutableListOf<MatchResult>()
        
        if (query.isEmpty()) return results

        val pattern = if (useRegex) {
            try {
                // A malformed pattern, such as an unclosed bracket, throws here and is caught, so
                // typing half a regex just shows no matches.
                if (matchCase) Regex(query) else Regex(query, RegexOption.IGNORE_CASE)
            } catch (e: Exception) {
                // 正则表达式无效,返回空列表
                return results
            }
        } else {
            if (matchCase) Regex(Regex.escape(query)) else Regex(Regex.escape(query), RegexOption.IGNORE_CASE)
        }

        // findAll yields non-overlapping hits from left to right, so the list is ordered by start
        // offset.
        val matchResults = pattern.findAll(text)
        matchResults.forEach { match ->
            results.add(MatchResult(match.range.first, match.range.last + 1))
        }

        return results
    }

    private fun highlightAllMatches(text: String) {
        clearHighlights()

        // If the editor text is not Spannable, nothing is painted and the match list stays as
        // found.
        val spannable = editor.text as? Spannable ?: return
        
        // 移除旧的背景色span
        spannable.getSpans(0, text.length, Any::class.java).forEach { span ->
            if (span is BackgroundColorSpan) {
                spannable.removeSpan(span)
            }
        }

        // 每个匹配需要独立的span实例,同一实例只能附着在一处
        matches.forEach { match ->
            spannable.setSpan(
                BackgroundColorSpan(highlightSpan.backgroundColor),
                match.start,
                match.end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    private fun highlightCurrentMatch() {
        // Keeps navigation and replacement from indexing an empty or reset list.
        if (currentMatchIndex < 0 || currentMatchIndex >= matches.size) return

        val spannable = editor.text as? Spannable ?: return
        val match = matches[currentMatchIndex]

        // 移除当前匹配的旧span
        spannable.getSpans(0, spannable.length, Any::class.java).forEach { span ->
            if (span === currentSpan) {
                spannable.removeSpan(span)
            }
        }

        // 设置当前匹配的高亮
        spannable.setSpan(
            currentSpan,
            match.start,
            match.end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // 滚动到当前匹配
        editor.setSelection(match.start, match.end)
    }

    /**
     * Removes every BackgroundColorSpan in the editor, whatever added it, including the orange
     * current-match span.
     */
    private fun clearHighlights() {
        val spannable = editor.text as? Spannable ?: return
        
        spannable.getSpans(0, spannable.length, Any::class.java).forEach { span ->
            if (span is BackgroundColorSpan) {
                spannable.removeSpan(span)
            }
        }
    }

    /**
     * Wraps around: with 5 matches, next from index 4 goes to 0 and previous from index 0 goes to
     * 4. Only the current-match span moves; the yellow highlights stay as they are.
     */
    private fun navigateTo(direction: Int) {
        refreshIfEdited()
        if (matches.isEmpty()) return

        currentMatchIndex += direction

        if (currentMatchIndex < 0) {
            currentMatchIndex = matches.size - 1
        } else if (currentMatchIndex >= matches.size) {
            currentMatchIndex = 0
        }

        highlightCurrentMatch()
        tvMatchCount.text = "${currentMatchIndex + 1}/${matches.size}"
    }

    /**
     * The replacement is inserted literally, even in regex mode; for example, "foo bar" with a
     * match at (4, 7) and "baz" becomes "foo baz". performSearch then rebuilds the matches against
     * the new text and starts again at the first one.
     */
    private fun replaceCurrent() {
        refreshIfEdited()
        if (currentMatchIndex < 0 || currentMatchIndex >= matches.size) return

        val replacement = etReplace.text.toString()
        val match = matches[currentMatchIndex]
        val text = editor.text.toString()

        val newText = text.substring(0, match.start) + replacement + text.substring(match.end)
        editor.setText(newText)

        // 重新搜索以更新匹配列表
        performSearch()
    }

    /**
     * Replaces from back to front so that earlier offsets stay valid. In "a a a", replacing "a"
     * with "bb" edits (4,5), then (2,3), then (0,1), and none of these is shifted by the edit
     * before it. It uses the matches of the text as it is now, searching again if it was edited.
     */
    private fun replaceAll() {
        refreshIfEdited()
        if (matches.isEmpty()) return

        val replacement = etReplace.text.toString()
        val text = editor.text.toString()

        // 从后往前替换,避免位置偏移问题
        var newText = text
        for (i in matches.indices.reversed()) {
            val match = matches[i]
            newText = newText.substring(0, match.start) + replacement + newText.substring(match.end)
        }

        editor.setText(newText)
        // If the replacement itself contains the query, this search finds those new occurrences.
        performSearch()
    }

    /**
     * Searches again when the editor text was edited since the last search, so no stored offset
     * is used on other text; the current match keeps its number where the new list still has it.
     */
    private fun refreshIfEdited() {
        if (editor.text.toString() == searchedText) return
        val index = currentMatchIndex
        performSearch()
        if (matches.isNotEmpty()) currentMatchIndex = index.coerceIn(0, matches.size - 1)
    }

    /**
     * start is inclusive and end is exclusive, matching how substring and setSpan take them.
     */
    data class MatchResult(val start: Int, val end: Int)
}
