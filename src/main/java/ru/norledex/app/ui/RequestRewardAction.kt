/*
 * A callable that forwards only the reward's id to the view model's requestReward.
 */
package ru.norledex.app.ui

import ru.norledex.app.data.Reward

internal class RequestRewardAction(
    private val viewModel: MashaViewModel,
    private val reward: Reward,
) : () -> Unit {
    override fun invoke() {
        viewModel.requestReward(reward.id)
    }
}
