/*
 * Tests TrainingScheduleManager's weekday and time calculations and the state it keeps in the
 * "training_schedule" shared preferences. nextOccurrence finds the next chosen weekday at the
 * given time. update applies a child's settings and sets or clears the alarm. markDelivered
 * followed by scheduleStored moves on to the next reminder using the stored "reminder_type" and
 * "target_training_epoch".
 */
package ru.norledex.app.notifications

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.norledex.app.data.Child
import ru.norledex.app.data.ChildSettings
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class TrainingScheduleManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val child = Child(7, "Маша", 1, 0, 1)
    /**
     * This is a getter, so every access re-reads the preferences and sees values written by the
     * manager.
     */
    private val prefs get() = context.getSharedPreferences("training_schedule", Context.MODE_PRIVATE)

    /**
     * Fails with a NullPointerException when no alarm is scheduled.
     */
    private fun alarm() = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!

    /**
     * The schedule is enabled at the given time of day with topics present. The advance defaults
     * to 15 minutes.
     */
    private fun schedule(time: ZonedDateTime, advanceMinutes: Int = 15) = TrainingScheduleManager.update(
        context, child,
        ChildSettings(scheduleEnabled = true, scheduleTime = time.toLocalTime().toString(), scheduleAdvanceMinutes = advanceMinutes),
        hasTopics = true,
    )

    @Test
    fun nextOccurrenceSkipsOtherDaysAndPassedTime() {
        // 1 January 2024 is a Monday at exactly 18:00. With days {1, 3} the result is Wednesday,
        // two days later. With only {1} it is the next Monday, seven days later. So day 1 is
        // Monday, and a time equal to now counts as already passed.
        val monday = ZonedDateTime.of(2024, 1, 1, 18, 0, 0, 0, ZoneOffset.UTC)
        val time = LocalTime.of(18, 0)
        assertEquals(monday.plusDays(2), TrainingScheduleManager.nextOccurrence(monday, time, setOf(1, 3)))
        assertEquals(monday.plusDays(7), TrainingScheduleManager.nextOccurrence(monday, time, setOf(1)))
    }

    @Test
    fun noDaysHasNoOccurrence() {
        // An empty day set has no next occurrence and throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) {
            TrainingScheduleManager.nextOccurrence(ZonedDateTime.now(ZoneOffset.UTC), LocalTime.NOON, emptySet())
        }
        // Every weekday deselected: the earlier alarm goes and none is set.
        schedule(ZonedDateTime.now(ZoneOffset.UTC).plusHours(3))
        TrainingScheduleManager.update(context, child, ChildSettings(scheduleEnabled = true, scheduleDays = emptySet()), hasTopics = true)
        assertNull(shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }

    @Test
    fun missedTrainingIsRemindedAtOnceAndOnlyOnce() {
        // The training time is 30 minutes in the past.
        val training = ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(30).truncatedTo(ChronoUnit.MINUTES)
        schedule(training)
        // The missed main reminder is set to fire within 10 seconds of now. Its target is the
        // missed training's instant.
        assertTrue(alarm().triggerAtMs - System.currentTimeMillis() in 0..10_000)
        assertEquals(TrainingScheduleManager.REMINDER_MAIN, prefs.getString("reminder_type", null))
        assertEquals(training.toInstant().toEpochMilli(), prefs.getLong("target_training_epoch", 0))

        TrainingScheduleManager.markDelivered(context, TrainingScheduleManager.REMINDER_MAIN)
        TrainingScheduleManager.scheduleStored(context, allowMissed = true)
        // Once the main reminder is marked delivered, the missed training is not reminded again.
        // The next alarm is tomorrow's advance reminder, 15 minutes before the same time.
        assertEquals(training.plusDays(1).minusMinutes(15).toInstant().toEpochMilli(), alarm().triggerAtMs)
        assertEquals(TrainingScheduleManager.REMINDER_ADVANCE, prefs.getString("reminder_type", null))
    }

    @Test
    fun advanceIsClampedToThirtyMinutes() {
        val training = ZonedDateTime.now(ZoneOffset.UTC).plusHours(3).truncatedTo(ChronoUnit.MINUTES)
        // An advance of 60 minutes is cut to 30, and the reminder is still the advance type.
        schedule(training, advanceMinutes = 60)
        assertEquals(training.minusMinutes(30).toInstant().toEpochMilli(), alarm().triggerAtMs)
        assertEquals(TrainingScheduleManager.REMINDER_ADVANCE, prefs.getString("reminder_type", null))
    }
}
