/*
 * Index-based key lookup where each index resolves to the key of the Reward at that position.
 */
package ru.norledex.app.ui

import ru.norledex.app.data.Reward

internal fun RewardItemKey(key: (Reward) -> Any, items: List<Reward>): Function1<Int, Any> = { i ->
    key.invoke(items[i])
}
