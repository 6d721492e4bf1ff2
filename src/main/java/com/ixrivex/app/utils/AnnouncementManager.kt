/*
 * Keeps a per-device record, in a private SharedPreferences file, of which notice and which votes
 * the user has already handled. It also turns server JSON into Announcement values. init must be
 * called with a Context first, because every read or write goes through getPrefs, which throws
 * IllegalStateException until then. Writes use apply, so the in-memory value changes at once while
 * saving to disk happens in the background.
 */
package com.ixrivex.app.utils

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 公告/投票内容管理器
 */
object AnnouncementManager {
    
    private const val PREF_NAME = "announcement_prefs"
    private const val KEY_VOTED_IDS = "voted_ids"
    private const val KEY_LAST_ANNOUNCEMENT_ID = "last_announcement_id"
    
    private var prefs: SharedPreferences? = null
    
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
    
    private fun getPrefs(): SharedPreferences {
        return prefs ?: throw IllegalStateException("AnnouncementManager not initialized")
    }
    
    /**
     * 检查公告是否已显示过
     */
    fun isAnnouncementShown(announcementId: String): Boolean {
        // Only the last confirmed notice ID is stored. Marking notice B after notice A therefore
        // makes A count as not shown again.
        return (getPrefs().getString(KEY_LAST_ANNOUNCEMENT_ID, "") ?: "") == announcementId
    }
    
    /**
     * 标记公告已显示
     */
    fun markAnnouncementShown(announcementId: String) {
        getPrefs().edit().putString(KEY_LAST_ANNOUNCEMENT_ID, announcementId).apply()
    }
    
    /**
     * 检查投票是否已投过
     */
    fun hasVoted(voteId: String): Boolean {
        // Example: the stored value "a,b" splits into ["a","b"], so hasVoted("b") is true but
        // hasVoted("ab") is false.
        val votedIds = getPrefs().getString(KEY_VOTED_IDS, "") ?: ""
        // 已投票 ID 以逗号分隔保存，按整项匹配
        return votedIds.split(",").contains(voteId)
    }
    
    /**
     * 标记已投票
     */
    fun markVoted(voteId: String) {
        val current = getPrefs().getString(KEY_VOTED_IDS, "") ?: ""
        // A first vote "v1" stores "v1", and a second vote "v2" then stores "v1,v2".
        val newValue = if (current.isEmpty()) voteId else "$current,$voteId"
        getPrefs().edit().putString(KEY_VOTED_IDS, newValue).apply()
    }
    
    /**
     * 解析公告/投票 JSON 数据
     */
    fun parseAnnouncement(json: JSONObject): Announcement? {
        // Missing fields fall back to defaults, so an object with no keys still yields a "notice"
        // titled "公告". Null comes only from an exception, such as an options element that cannot
        // be read.
        return try {
            Announcement(
                id = json.optString("id", ""),
                title = json.optString("title", "公告"),
                content = json.optString("content", ""),
                type = json.optString("type", "notice"),
                options = json.optJSONArray("options")?.let { arr ->
                    (0 until arr.length()).map { arr.getString(it) }
                } ?: emptyList(),
                createdAt = json.optString("created_at", "")
            )
        } catch (e: Exception) {
            null
        }
    }
    
    data class Announcement(
        val id: String,
        val title: String,
        val content: String,
        val type: String,
        val options: List<String> = emptyList(),
        val createdAt: String = ""
    )
}
