/*
 * Drives a parent's repository against the server in two cases. In the first, a settings save and
 * a topic toggle made inside TestServer.offline are counted as pending events and reach the server
 * only after synchronizeOfflineData. In the second, a personal topic's number range bounds the
 * child's tasks until the topic is made inactive. Each step depends on the state left by the one
 * before it.
 */
package ru.norledex.app.server

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.norledex.app.TestServer
import ru.norledex.app.data.ChildSettings
import ru.norledex.app.data.OfflineStore

@RunWith(RobolectricTestRunner::class)
class SettingsServerTest {
    @Test
    fun offlineSettingsAndTopicTogglesAreSentByTheNextSync() = runBlocking {
        // The repository is backed by an OfflineStore on the Robolectric application context,
        // which gives queued offline events a place to live.
        val parent = TestServer.repository("parent", OfflineStore(ApplicationProvider.getApplicationContext()))
        TestServer.signInParent(parent)
        val childId = TestServer.addChild(parent).childId
        val topic = parent.allTopics(childId).first()
        TestServer.offline {
            // Offline, the save still returns settings with taskCount 7, while the server keeps
            // its own value, checked below.
            assertEquals(7, parent.saveSettings(childId, ChildSettings(taskCount = 7, scheduleDays = setOf(1, 3))).taskCount)
            parent.setTopicEnabled(childId, topic.id, false)
        }
        // One event for the settings save plus one for the topic toggle make 2.
        assertEquals(2, parent.offlineSyncStatus().pendingEvents)
        // settings() still gives the server's 10 because nothing has been sent yet.
        assertEquals(10, parent.settings(childId).taskCount)

        parent.synchronizeOfflineData(childId, refreshPacks = false)
        assertEquals(0, parent.offlineSyncStatus().pendingEvents)
        assertEquals(7 to setOf(1, 3), parent.settings(childId).let { it.taskCount to it.scheduleDays })
        assertFalse(parent.allTopics(childId).first { it.id == topic.id }.enabledForChild)
        // A disabled topic drops out of topics() while allTopics() still lists it with
        // enabledForChild false.
        assertTrue(parent.topics(childId).none { it.id == topic.id })
    }

    @Test
    fun customTopicRangesDriveTheTasks() = runBlocking {
        val (parent, child, childId) = TestServer.family()
        // The 0 and 5 after the operations are the range that the answer check below relies on.
        val topic = parent.createTopic(childId, "До пяти", "", "example", listOf("addition", "subtraction"), 0, 5, 5)
        assertTrue(topic.personal)
        parent.saveSettings(childId, ChildSettings(taskCount = 4))
        val training = child.startTraining(childId, topic.id)
        assertEquals("До пяти", training.topicTitle)
        val answer = TestServer.answerOf(requireNotNull(training.task).question)
        // With both operations kept inside 0..5, the expected answer stays there too, e.g. "3 + 2
        // = ?" gives 5.
        assertTrue(answer in 0..5)
        parent.setTopicActive(topic.id, false)
        // Deactivating the topic removes it from the child's list of topics.
        assertTrue(child.topics(childId).none { it.id == topic.id })
    }
}
