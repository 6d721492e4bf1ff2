/*
 * Connects a search EditText and its clear button to caller callbacks. Each text change either
 * sends the trimmed, non-empty query to onSearch and shows the button, or hides the button and
 * calls onClear when the field is empty. isSearching records which of these happened last.
 * filterFiles and searchInDirectory are separate case-insensitive file-name matchers that the
 * caller can use inside onSearch.
 */
package com.ixrivex.app.ui.editor

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import java.io.File

/**
 * 文件树搜索辅助类
 * 提供文件名快速搜索功能
 */
class FileTreeSearchHelper(
    private val etSearch: EditText,
    private val btnClear: ImageView,
    private val onSearch: (String) -> Unit,
    private val onClear: () -> Unit
) {

    private var isSearching = false

    init {
        // Listeners are attached during construction, so the helper reacts to edits as soon as it
        // exists.
        setupListeners()
    }

    private fun setupListeners() {
        // 搜索输入监听
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            
            override fun afterTextChanged(s: Editable?) {
                // Because of the trim, input made only of spaces counts as empty and takes the
                // clear path.
                val query = s?.toString()?.trim() ?: ""
                if (query.isNotEmpty()) {
                    isSearching = true
                    btnClear.visibility = View.VISIBLE
                    onSearch(query)
                } else {
                    isSearching = false
                    btnClear.visibility = View.GONE
                    onClear()
                }
            }
        })

        // 清除按钮点击
        btnClear.setOnClickListener {
            // setText("") also fires afterTextChanged with empty text, which runs the same hiding
            // and onClear steps before the lines below repeat them.
            etSearch.setText("")
            btnClear.visibility = View.GONE
            isSearching = false
            onClear()
        }
    }

    /**
     * 判断是否正在搜索
     */
    fun isSearchActive(): Boolean = isSearching

    /**
     * 获取当前搜索关键词
     */
    fun getQuery(): String = etSearch.text.toString().trim()

    /**
     * 清除搜索
     */
    fun clearSearch() {
        etSearch.setText("")
        btnClear.visibility = View.GONE
        isSearching = false
        onClear()
    }

    /**
     * 过滤文件列表
     * @param files 原始文件列表
     * @param query 搜索关键词
     * @return 过滤后的文件列表
     */
    fun filterFiles(files: List<File>, query: String): List<File> {
        if (query.isEmpty()) {
            return files
        }

        // Both sides are lowercased, so the query "Main" matches "domain.kt"; an empty query
        // returns the input list unchanged.
        val lowerQuery = query.lowercase()
        return files.filter { file ->
            file.name.lowercase().contains(lowerQuery)
        }
    }

    /**
     * 递归搜索目录
     * @param dir 要搜索的目录
     * @param query 搜索关键词
     * @return 匹配的文件列表
     */
    fun searchInDirectory(dir: File, query: String): List<File> {
        val results = mutableListOf<File>()
        
        if (!dir.exists()) return results

        // An empty query returns nothing here, while filterFiles returns every file for it.
        if (query.isEmpty()) return results

        val lowerQuery = query.lowercase()
        // listFiles returns null for a path that is not a readable directory, which ends this
        // branch with an empty result.
        val files = dir.listFiles() ?: return results
        
        for (file in files) {
            if (file.name.lowercase().contains(lowerQuery)) {
                results.add(file)
            }
            
            // 递归搜索子目录
            if (file.isDirectory) {
                // A matching directory is added before the matches inside it, so results come
                // depth-first in listFiles order.
                results.addAll(searchInDirectory(file, query))
            }
        }

        return results
    }
}
