/*
 * Immutable value with no defaults, so every field, including the revoked flag, must be given at
 * construction.
 */
package ru.norledex.app.data

data class ChildDevice(
    val id: Int,
    val childName: String,
    val deviceName: String,
    val platform: String,
    val lastSeenAt: String,
    val revoked: Boolean
)
