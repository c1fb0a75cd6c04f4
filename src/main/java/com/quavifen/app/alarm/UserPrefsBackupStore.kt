/*
 * Keeps one JSON object snapshot in a private SharedPreferences file. saveSnapshot checks and
 * re-serializes the text before a synchronous commit, and loadSnapshot returns the stored text, or
 * "{}" when nothing usable is stored or the read fails.
 */
package com.quavifen.app.alarm

import android.content.Context

import org.json.JSONObject

/**
 * Device-local backup store for the user prefs JSON snapshot.
 */
object UserPrefsBackupStore {
    private const val PREFS_NAME = "quavifen_user_prefs_snapshot"
    private const val KEY_SNAPSHOT_JSON = "snapshot_json"
    private const val MAX_JSON_CHARS = 2_000_000

    fun saveSnapshot(context: Context, json: String): Boolean {
        if (json.isBlank() || json.length > MAX_JSON_CHARS) return false
        return try {
            // Parsing as a JSONObject rejects malformed text and top-level arrays through the
            // catch, and toString stores the object in compact form.
            val parsed = JSONObject(json)
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SNAPSHOT_JSON, parsed.toString())
                .commit()
        } catch (_: Exception) {
            false
        }
    }

    fun loadSnapshot(context: Context): String {
        return try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SNAPSHOT_JSON, "{}")
                ?.takeIf { it.isNotBlank() }
                ?: "{}"
        } catch (_: Exception) {
            "{}"
        }
    }
}
