/*
 * Adapts a per-Reward key function to an index-based key lookup for lazy lists.
 */
package ru.norledex.app.ui

import ru.norledex.app.data.Reward

internal fun RewardHistoryItemKey(key: (Reward) -> Any, items: List<Reward>): Function1<Int, Any> = { i ->
    key.invoke(items[i])
}
