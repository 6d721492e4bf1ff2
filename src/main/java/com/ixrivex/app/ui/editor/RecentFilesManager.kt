/*
 * Keeps a most-recent-first list of up to 20 file paths in private SharedPreferences. The list is
 * stored as one JSON array string under "files". Every mutator reads the list
 * through getFiles, edits it and writes it back through saveList.
 */
package com.ixrivex.app.ui.editor

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray

class RecentFilesManager(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("recent_files", Context.MODE_PRIVATE)
    private val MAX_SIZE = 20

    fun addFile(filePath: String) {
        val list = getFiles().toMutableList()
        // Removing the path first and then inserting it at index 0 moves an existing path to the
        // front instead of duplicating it. The 21st entry then falls off the end.
        list.remove(filePath)
        list.add(0, filePath)
        if (list.size > MAX_SIZE) list.removeAt(list.size - 1)
        saveList(list)
    }

    fun getFiles(): List<String> {
        val json = prefs.getString("files", "[]") ?: "[]"
        // 简单JSON解析
        return try {
            // An empty or "[]" string yields an empty list. Otherwise each element of the JSON
            // array is one path, commas included, and empty elements are dropped.
            val array = JSONArray(json)
            List(array.length()) { array.getString(it) }.filter { it.isNotEmpty() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun clear() {
        saveList(emptyList())
    }

    private fun saveList(list: List<String>) {
        val json = JSONArray(list).toString()
        prefs.edit().putString("files", json).apply()
    }

    fun getFilePaths(): List<String> {
        return getFiles()
    }

    fun getFileObjects(): List<File> {
        // Paths whose files no longer exist are left out here but remain stored.
        return getFiles().mapNotNull { File(it).takeIf { f -> f.exists() } }
    }

    fun removeFile(filePath: String) {
        val list = getFiles().toMutableList()
        list.remove(filePath)
        saveList(list)
    }
}
