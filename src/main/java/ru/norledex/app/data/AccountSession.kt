/*
 * One account session; current marks a single entry, and all timestamps stay strings.
 */
package ru.norledex.app.data

data class AccountSession(
    val id: Int,
    val current: Boolean,
    val deviceName: String,
    val platform: String,
    val createdAt: String,
    val lastSeenAt: String,
    val expiresAt: String,
)
