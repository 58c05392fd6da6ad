/*
 * Holds a release record as an immutable value. Only version is required; every other field has a
 * default.
 */
package ru.norledex.app.data

/**
 * When omitted, published defaults to true and required to false. The string fields default to
 * empty and highlights to an empty list.
 */
data class AppRelease(
    val version: String,
    val filename: String = "",
    val sizeBytes: Long = 0,
    val sha256: String = "",
    val url: String = "",
    val required: Boolean = false,
    val notes: String = "",
    val title: String = "",
    val releasedAt: String = "",
    val highlights: List<String> = emptyList(),
    val changes: ReleaseChanges = ReleaseChanges(),
    val published: Boolean = true
)
