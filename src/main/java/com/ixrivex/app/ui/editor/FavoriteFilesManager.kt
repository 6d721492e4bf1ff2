/*
 * Keeps favorite file paths in a private SharedPreferences store as one JSON array string
 * under the key "files". Every read parses that string again through getFavorites. Every change
 * rebuilds the whole list and writes it back through saveList, so no cached state is shared
 * between calls. getFavoriteFiles turns the stored paths into File objects and drops any that no
 * longer exist on disk.
 */
package com.ixrivex.app.ui.editor

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray

/**
 * 收藏文件管理器
 * 使用 SharedPreferences 存储收藏的文件路径
 */
class FavoriteFilesManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("favorite_files", Context.MODE_PRIVATE)

    /**
     * 切换收藏状态
     */
    fun toggleFavorite(filePath: String): Boolean {
        val favorites = getFavorites().toMutableList()
        
        // Returns the new state: false after removing a path that was present, true after adding
        // one; toggling "/a.txt" twice yields true, then false, and leaves the list as it was.
        return if (favorites.contains(filePath)) {
            favorites.remove(filePath)
            saveList(favorites)
            false
        } else {
            favorites.add(filePath)
            saveList(favorites)
            true
        }
    }

    /**
     * 检查是否已收藏
     */
    fun isFavorite(filePath: String): Boolean {
        return getFavorites().contains(filePath)
    }

    /**
     * 获取所有收藏的文件路径
     */
    fun getFavorites(): List<String> {
        val json = prefs.getString("files", "[]") ?: "[]"
        // Parses the JSON array, so ["/a","/b"] becomes [/a, /b] and a comma inside a path stays
        // part of it; an empty string, "[]" or any exception yields an empty list.
        return try {
            // 简单的 JSON 数组解析
            val array = JSONArray(json)
            List(array.length()) { array.getString(it) }.filter { it.isNotEmpty() }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 获取所有收藏的文件对象（过滤掉不存在的文件）
     */
    fun getFavoriteFiles(): List<File> {
        return getFavorites().mapNotNull { path ->
            File(path).takeIf { it.exists() }
        }
    }

    /**
     * 移除单个收藏
     */
    fun removeFavorite(filePath: String) {
        val favorites = getFavorites().toMutableList()
        favorites.remove(filePath)
        saveList(favorites)
    }

    /**
     * 清空所有收藏
     */
    fun clear() {
        saveList(emptyList())
    }

    private fun saveList(list: List<String>) {
        val json = JSONArray(list).toString()
        // apply() writes to disk in the background, but the in-memory preferences update at once,
        // so a following getFavorites already sees the new list.
        prefs.edit().putString("files", json).apply()
    }
}
