/*
 * Immutable push settings; configured and enabled are separate flags, and categories is a set, so
 * holds no duplicates.
 */
package ru.norledex.app.data

data class PushPreferences(
    val configured: Boolean = false,
    val enabled: Boolean = false,
    val categories: Set<String> = emptySet()
)
