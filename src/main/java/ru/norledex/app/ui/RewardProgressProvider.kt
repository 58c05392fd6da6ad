/*
 * Turns a reward's percent progress into a fraction; for example, 40 becomes 0.4f.
 */
package ru.norledex.app.ui

import ru.norledex.app.data.Reward

internal class RewardProgressProvider(
    private val reward: Reward,
) : () -> Float {
    override fun invoke(): Float {
        return reward.progressPercent / 100f
    }
}
