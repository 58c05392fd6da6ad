/*
 * Checks stars and rewards across a parent and a child repository on the test server. The first
 * test has the child request a reward that the parent then confirms. Confirming spends the stars,
 * records the confirmation in the child's history, notifies the child and refuses a second
 * confirmation. The second test checks manual star adjustments and a reset to zero.
 */
package ru.norledex.app.server

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norledex.app.TestServer
import ru.norledex.app.data.ApiException

@RunWith(RobolectricTestRunner::class)
class RewardsServerTest {
    @Test
    fun requestedRewardIsConfirmedForItsStars() = runBlocking {
        val (parent, child, childId) = TestServer.family()
        parent.adjustStars(childId, 5, "За уборку")
        // The reward is created for this one child only.
        parent.createRewards(setOf(childId), "Мороженое", "stars", 5, 5, false)
        val reward = child.rewards(childId).single()
        // With 5 stars on the balance, the reward shows 0 remaining.
        assertEquals(0, reward.remaining)
        child.requestReward(reward.id)
        assertEquals("requested", parent.rewards(childId).single().status)
        parent.confirmReward(reward.id)
        // Confirming the reward spends all 5 stars.
        assertEquals(0, parent.stars(childId).balance)
        assertEquals("confirmed" to "Мама", child.rewardHistory(childId).single().let { it.status to it.confirmedBy })
        assertTrue(child.notifications().any { it.title == "Награда подтверждена" })
        // A reward that is already confirmed cannot be confirmed again, and the server answers
        // 409.
        assertEquals(409, (runCatching { parent.confirmReward(reward.id) }.exceptionOrNull() as ApiException).status)
    }

    @Test
    fun starsAreAdjustedAndReset() = runBlocking {
        val (parent, _, childId) = TestServer.family()
        parent.adjustStars(childId, 4, "Бонус")
        parent.adjustStars(childId, -1, "Штраф")
        // The balance is 4 minus 1, which is 3.
        assertEquals(3, parent.stars(childId).balance)
        parent.resetStars(childId)
        val stars = parent.stars(childId)
        // Resetting adds a transaction of -3 that brings the balance to 0. Transactions are listed
        // newest first.
        assertEquals(0 to listOf(-3, -1, 4), stars.balance to stars.transactions.map { it.amount })
        // The parent's child list shows the reset balance too.
        assertEquals(0, parent.children(parent.me()).single().stars)
    }
}
