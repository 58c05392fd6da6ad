/*
 * Runs the reminder chain from a saved schedule to posted notifications. A parent saves a schedule
 * on the test server, and ScheduleSyncJobService then sets an alarm. The test fires each alarm by
 * handing its saved intent to TrainingReminderReceiver. The advance reminder, notification 2405,
 * fires 15 minutes early and rearms the alarm for training time. The main reminder, notification
 * 2404, then rearms for the next advance reminder.
 */
package ru.norledex.app.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.norledex.app.TestServer
import ru.norledex.app.data.ChildSettings
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class TrainingReminderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Robolectric records alarms without firing them, so the receiver is called directly with the
     * intent saved in the next alarm's PendingIntent.
     */
    private fun fireAlarm() {
        val alarm = alarms.peekNextScheduledAlarm()!!
        TrainingReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
    }

    @Test
    fun childJobSetsAlarmAndReceiverPostsRemindersInTurn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Truncating to minutes matters because LocalTime.toString omits zero seconds, so the
        // saved schedule time reads like "18:30" and still matches this instant exactly.
        val training = ZonedDateTime.now(ZoneOffset.UTC).plusHours(3).truncatedTo(ChronoUnit.MINUTES)
        runBlocking {
            val (parent, _, childId) = TestServer.family()
            parent.saveSettings(childId, ChildSettings(scheduleEnabled = true, scheduleTime = training.toLocalTime().toString()))
        }

        val service = Robolectric.buildService(ScheduleSyncJobService::class.java).create().get()
        // The job is started with a parameters object for job id 1. The job finishes after
        // onStartJob returns, so the test polls the shadow for up to 10 seconds.
        service.onStartJob(JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null))
        val job = shadowOf(service)
        val deadline = System.currentTimeMillis() + 10_000
        while (!job.isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(job.isJobFinished)
        // A finished job that asks for no reschedule means the sync completed without needing a
        // retry.
        assertFalse(job.isRescheduleNeeded)
        // The default 15-minute advance puts the first alarm 15 minutes before training.
        assertEquals(training.minusMinutes(15).toInstant().toEpochMilli(), alarms.peekNextScheduledAlarm()!!.triggerAtMs)

        fireAlarm()
        assertEquals("Скоро тренировка", notifications.getNotification(2405).extras.getString("android.title"))
        // After the advance reminder, the next alarm moves to the training time itself.
        assertEquals(training.toInstant().toEpochMilli(), alarms.peekNextScheduledAlarm()!!.triggerAtMs)

        fireAlarm()
        val main = notifications.getNotification(2404)
        assertEquals(TrainingReminderReceiver.CHANNEL_ID, main.channelId)
        // The main reminder uses the receiver's own channel, and tapping it carries
        // "open_training" set to true.
        assertTrue(shadowOf(main.contentIntent).savedIntent.getBooleanExtra("open_training", false))
        // Fired ahead of its time, so the next training after now is still this one.
        assertEquals(training.minusMinutes(15).toInstant().toEpochMilli(), alarms.peekNextScheduledAlarm()!!.triggerAtMs)
    }
}
