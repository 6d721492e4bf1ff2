/*
 * Persists per-directory custom file orderings in one text file under the app's private files
 * directory and reorders file lists by them. Each save or clear reads every stored ordering,
 * changes one entry and rewrites the whole file, one line per directory in the form
 * "dir|||name1|||name2". Read and write failures are swallowed, so callers see a missing ordering
 * or an unchanged file instead of an exception.
 */
package com.ixrivex.app.ui.files

import android.content.Context
import java.io.File

/**
 * 文件排序管理器
 * 保存和恢复用户自定义的文件顺序
 */
class FileOrderManager(private val context: Context) {

    private val orderFile: File
        get() = File(context.filesDir, ".file_order.txt")

    /**
     * 保存目录的文件顺序
     */
    fun saveOrder(directory: String, fileNames: List<String>) {
        try {
            val allOrders = loadAllOrders().toMutableMap()
            allOrders[directory] = fileNames
            val content = allOrders.entries.joinToString("\n") { (dir, names) ->
                "$dir|||${names.joinToString("|||")}"
            }
            orderFile.writeText(content)
        } catch (_: Exception) {}
    }

    /**
     * 加载目录的文件顺序
     * @return 文件名列表，如果未保存则返回 null
     */
    fun loadOrder(directory: String): List<String>? {
        return try {
            if (!orderFile.exists()) return null
            val allOrders = loadAllOrders()
            allOrders[directory]
        } catch (_: Exception) { null }
    }

    /**
     * Lines without a separator are skipped, and a directory that appears on two lines keeps the
     * names from its last line.
     */
    private fun loadAllOrders(): Map<String, List<String>> {
        if (!orderFile.exists()) return emptyMap()
        val result = mutableMapOf<String, List<String>>()
        orderFile.readText().split("\n").forEach { line ->
            if (line.isNotBlank()) {
                val parts = line.split("|||")
                if (parts.size >= 2) {
                    result[parts[0]] = parts.drop(1)
                }
            }
        }
        return result
    }

    /**
     * 按保存的顺序排序文件列表
     */
    fun applyOrder(files: List<File>, directory: String): List<File> {
        val order = loadOrder(directory) ?: return files

        // 按保存的顺序排列，新文件追加到末尾
        val fileMap = files.associateBy { it.name }
        // Example: saved order [b, a] and files [a, c, b] give sorted [b, a] and remaining [c], so
        // the result is [b, a, c]. Saved names with no matching file are dropped.
        val sorted = order.mapNotNull { fileMap[it] }
        val remaining = files.filter { it.name !in order }

        return sorted + remaining
    }

    /**
     * 清除目录的顺序
     */
    fun clearOrder(directory: String) {
        try {
            val allOrders = loadAllOrders().toMutableMap()
            allOrders.remove(directory)
            val content = allOrders.entries.joinToString("\n") { (dir, names) ->
                "$dir|||${names.joinToString("|||")}"
            }
            orderFile.writeText(content)
        } catch (_: Exception) {}
    }
}
