/*
 * Keeps the signed-in user's profile in a private SharedPreferences file. init(context) must run
 * before any other call, because every accessor goes through getPrefs(), which throws otherwise.
 * login() copies a loosely typed map into typed keys, and logout() clears the whole file. The
 * getters fall back to the same defaults login() writes for missing fields, so an absent value
 * reads the same as a defaulted one. getUserData() rebuilds a map under the same keys login()
 * reads.
 */
package com.ixrivex.app.utils

import android.content.Context
import android.content.SharedPreferences

object UserSession {
    private const val PREF_NAME = "user_session"
    private const val KEY_IS_LOGGED_IN = "is_logged_in"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USERNAME = "username"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_EMAIL = "email"
    private const val KEY_BIO = "bio"
    private const val KEY_GENDER = "gender"
    private const val KEY_POINTS = "points"
    private const val KEY_BALANCE = "balance"
    private const val KEY_CREATED_AT = "created_at"

    /**
     * Null until init() runs; once set, it stays set because nothing resets it.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    private fun getPrefs(): SharedPreferences {
        return prefs ?: throw IllegalStateException("UserSession not initialized. Call init(context) first.")
    }

    fun isLoggedIn(): Boolean {
        return getPrefs().getBoolean(KEY_IS_LOGGED_IN, false)
    }

    fun getUserId(): Int {
        // -1 means no id is stored, and login() writes the same -1 when user_id is absent or not a
        // Number.
        return getPrefs().getInt(KEY_USER_ID, -1)
    }

    fun getUsername(): String {
        return getPrefs().getString(KEY_USERNAME, "") ?: ""
    }

    fun getNickname(): String {
        return getPrefs().getString(KEY_NICKNAME, "") ?: ""
    }

    fun getEmail(): String {
        return getPrefs().getString(KEY_EMAIL, "") ?: ""
    }

    fun getBio(): String {
        return getPrefs().getString(KEY_BIO, "") ?: ""
    }

    fun getGender(): String {
        return getPrefs().getString(KEY_GENDER, "hidden") ?: "hidden"
    }

    fun getPoints(): Int {
        return getPrefs().getInt(KEY_POINTS, 0)
    }

    fun getBalance(): String {
        // The balance is kept as text, and the default "0.00" applies only when nothing was
        // stored.
        return getPrefs().getString(KEY_BALANCE, "0.00") ?: "0.00"
    }

    fun getCreatedAt(): String {
        return getPrefs().getString(KEY_CREATED_AT, "") ?: ""
    }

    fun login(userData: Map<String, Any?>) {
        getPrefs().edit().apply {
            putBoolean(KEY_IS_LOGGED_IN, true)
            // The as? Number cast accepts any numeric type, so a Double 7.0 becomes 7, while a
            // String "7" fails the cast and gives -1.
            putInt(KEY_USER_ID, (userData["user_id"] as? Number)?.toInt() ?: -1)
            putString(KEY_USERNAME, userData["username"] as? String ?: "")
            putString(KEY_NICKNAME, userData["nickname"] as? String ?: "")
            putString(KEY_EMAIL, userData["email"] as? String ?: "")
            putString(KEY_BIO, userData["bio"] as? String ?: "")
            putString(KEY_GENDER, userData["gender"] as? String ?: "hidden")
            putInt(KEY_POINTS, (userData["points"] as? Number)?.toInt() ?: 0)
            // Number.toString() keeps the number's own form, so 12.5 is stored as "12.5" and not
            // "12.50".
            putString(KEY_BALANCE, (userData["balance"] as? Number)?.toString() ?: "0.00")
            putString(KEY_CREATED_AT, userData["created_at"] as? String ?: "")
            // commit() writes synchronously, so an isLoggedIn() call right after login() already
            // sees true.
            commit()
        }
    }

    fun logout() {
        getPrefs().edit().apply {
            // Clearing removes the logged-in flag as well, so every getter falls back to its
            // default.
            clear()
            commit()
        }
    }

    /**
     * After logout() this still returns every key, filled with the defaults, and the balance stays
     * a String.
     */
    fun getUserData(): Map<String, Any> {
        return mapOf(
            "user_id" to getUserId(),
            "username" to getUsername(),
            "nickname" to getNickname(),
            "email" to getEmail(),
            "bio" to getBio(),
            "gender" to getGender(),
            "points" to getPoints(),
            "balance" to getBalance(),
            "created_at" to getCreatedAt()
        )
    }
}
