/*
 * Holds one notification for display, including whether it was read.
 */
package ru.norledex.app.data

data class AppNotification(
    val id: Int,
    val title: String,
    val body: String,
    val read: Boolean,
    val createdAt: String
)
