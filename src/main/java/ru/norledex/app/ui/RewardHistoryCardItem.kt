/*
 * Maps a reward list to a lazy-list item lambda that shows the reward at each index as a history
 * card inside AppCard.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.norledex.app.data.Reward

internal fun RewardHistoryCardItem(items: List<Reward>): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val reward: Reward = items.get(index = i)
    AppCard(content = RewardHistoryCardContent(reward))
}
