package ru.norledex.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the masha_session cookie value across restarts; null when no session is stored.
 */
class SessionStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("masha_session", Context.MODE_PRIVATE)

    fun read(): String? = preferences.getString("masha_session", null)
    fun write(value: String) = preferences.edit().putString("masha_session", value).apply()
    fun clear() = preferences.edit().remove("masha_session").apply()
}
