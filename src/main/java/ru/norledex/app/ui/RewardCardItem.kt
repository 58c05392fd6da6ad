/*
 * Turns a reward list into a lazy-list item lambda. Each index looks up its Reward and wraps
 * RewardCardContent in an AppCard, passing along state, the view model and the shared
 * rejectRewardState holder.
 */
package ru.norledex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.norledex.app.data.Reward

internal fun RewardCardItem(
    items: List<Reward>,
    state: AppUiState,
    viewModel: MashaViewModel,
    rejectRewardState: MutableState<Reward?>
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val reward: Reward = items.get(index = i)
    AppCard(content = RewardCardContent(reward, state, viewModel, rejectRewardState))
}
