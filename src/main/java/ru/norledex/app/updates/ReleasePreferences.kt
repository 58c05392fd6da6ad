/*
 * Remembers in private shared preferences which version's what's-new notice was shown and which
 * latest release was seen. Each key holds one version, so marking another version replaces it, and
 * the checks match exact strings only.
 */
package ru.norledex.app.updates

import android.content.Context
import android.content.SharedPreferences

internal class ReleasePreferences(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("release_center", Context.MODE_PRIVATE)

    fun hasShownWhatsNew(version: String) = preferences.getString("shown_whats_new", null) == version
    fun markWhatsNewShown(version: String) = preferences.edit().putString("shown_whats_new", version).apply()
    fun hasSeenLatest(version: String) = preferences.getString("seen_latest", null) == version
    fun markLatestSeen(version: String) = preferences.edit().putString("seen_latest", version).apply()
}
