/*
 * Adapts a per-Reward content-type function to the index-based lookup that lazy lists use.
 */
package ru.norledex.app.ui

import ru.norledex.app.data.Reward

internal fun RewardHistoryItemContentType(contentType: (Reward) -> Any?, items: List<Reward>): Function1<Int, Any?> = { i ->
    contentType.invoke(items[i])
}
