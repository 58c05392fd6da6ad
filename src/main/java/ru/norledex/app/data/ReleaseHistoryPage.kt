/*
 * One page of AppRelease items, with hasMore telling the caller whether more items follow.
 */
package ru.norledex.app.data

data class ReleaseHistoryPage(
    val items: List<AppRelease>,
    val hasMore: Boolean
)
