/*
 * Delivers push data messages through FirebaseMessaging and checks the notifications that result.
 * Each message leaves a started-service intent on the application, and the test runs
 * MashaFirebaseMessagingService by hand with that intent. The test first confirms that nothing is
 * posted without the POST_NOTIFICATIONS permission. It then checks the channel and the
 * MainActivity intent chosen for a schedule message and for a message without a category.
 */
package ru.norledex.app.notifications

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Robolectric does not run started services by itself, so the service is built from the queued
     * intent and given one start command.
     */
    private fun deliver(vararg data: Pair<String, String>) {
        FirebaseMessaging.getInstance().deliver(mapOf(*data))
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(MashaFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun messagePostsNotificationOnItsChannelOnlyWhenPermitted() {
        deliver("title" to "Новая награда", "body" to "Получена награда", "screen" to "rewards", "category" to "rewards")
        // The permission has not been granted yet, so nothing is posted.
        assertEquals(0, notifications.allNotifications.size)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A "schedule" category message goes to the "training_reminders_v2" channel. Its "screen"
        // value becomes the "open_screen" extra of the MainActivity intent.
        deliver("title" to "Расписание", "body" to "Расписание изменено", "screen" to "training", "category" to "schedule")
        val notification = notifications.allNotifications.single()
        assertEquals("training_reminders_v2", notification.channelId)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals("ru.norledex.app.MainActivity", open.component?.className)
        assertEquals("training", open.getStringExtra("open_screen"))
        // Handling the schedule message also leaves two jobs pending in JobScheduler.
        assertEquals(2, app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.size)

        // This message has no title and no category. The schedule notification is still present,
        // so the check below selects by CHANNEL_ID.
        deliver("body" to "Задание проверено", "screen" to "homework:3")
        val event = notifications.allNotifications.single { it.channelId == MashaFirebaseMessagingService.CHANNEL_ID }
        assertEquals("homework:3", shadowOf(event.contentIntent).savedIntent.getStringExtra("open_screen"))
    }
}
