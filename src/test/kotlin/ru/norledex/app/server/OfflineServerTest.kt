/*
 * Trains a downloaded pack offline and sends its result to the test server. The child repository
 * is backed by the given OfflineStore and downloads packs with refreshOfflinePacks. It trains one
 * pack offline and queues the result. synchronizeOfflineData then sends the result, and the
 * server's statistics and star balance show it.
 */
package ru.norledex.app.server

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norledex.app.TestServer
import ru.norledex.app.data.ChildSettings
import ru.norledex.app.data.OfflineStore

@RunWith(RobolectricTestRunner::class)
class OfflineServerTest {
    @Test
    fun packTrainedOfflineIsAcceptedByTheEventsBatch() = runBlocking {
        val store = OfflineStore(ApplicationProvider.getApplicationContext())
        val (parent, child, childId) = TestServer.family(childOffline = store)
        // Two tasks per training and one star per correct answer keep the expected totals small.
        parent.saveSettings(childId, ChildSettings(taskCount = 2, starsPerCorrect = 1))
        child.refreshOfflinePacks(childId)
        // Three packs are ready for offline training after the refresh.
        assertEquals(3, child.offlineSyncStatus().availableTrainings)
        val training = TestServer.offline { child.startTraining(childId, null) }
        // Pack ids share the id space of online trainings and must not meet one.
        assertTrue(child.isOfflineTraining(training.id))
        val first = requireNotNull(training.task)
        // The first task is answered correctly. The second is answered one too high, which
        // finishes the training with one error.
        child.answer(training.id, first.id, TestServer.answerOf(first.question))
        val second = requireNotNull(child.continueTraining(training.id)?.task)
        assertTrue(child.answer(training.id, second.id, TestServer.answerOf(second.question) + 1).finished)
        // The finished training leaves exactly one event waiting for synchronization.
        assertEquals(1, child.offlineSyncStatus().pendingEvents)

        child.synchronizeOfflineData(childId)
        assertEquals(0, child.offlineSyncStatus().pendingEvents)
        // After synchronization the queue is empty and three trainings are available again.
        assertEquals(3, child.offlineSyncStatus().availableTrainings)
        val today = parent.statistics(childId, "today")
        assertEquals(listOf(1, 1, 1), listOf(today.trainingCount, today.correctCount, today.errorCount))
        // The one correct answer gives a balance of 1 star.
        assertEquals(1, parent.stars(childId).balance)
    }
}
