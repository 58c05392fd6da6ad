/*
 * One dashboard item's kind and texts, with error and unread-notification counts.
 */
package ru.norledex.app.data

data class DashboardFocus(
    val kind: String,
    val title: String,
    val body: String,
    val errorCount: Int,
    val unreadNotifications: Int,
)
